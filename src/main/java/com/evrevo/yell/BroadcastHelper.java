package com.evrevo.yell;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Uses LocalBroadcastManager, so intents stay inside this process.
 */
public class BroadcastHelper {
	public static void sendBroadcast(final Context context, final Intent intent) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public static void unregisterReceiver(final Context context, final FragmentBroadcastReceiver<?> receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	public static void registerReceiver(Context context, FragmentBroadcastReceiver<?> receiver, IntentFilter intentFilter) {
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
	}
	
	public static void registerReceiverForAction(Context context, FragmentBroadcastReceiver<?> receiver, String action) {
		registerReceiver(context, receiver, new IntentFilter(action));
	}
}
