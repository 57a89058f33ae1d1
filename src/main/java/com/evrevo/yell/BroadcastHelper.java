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

	/**
	 * A registration the receiver already has is dropped first, so a receiver registered again on
	 * each resume still gets each broadcast once.
	 */
	public static void registerReceiver(Context context, FragmentBroadcastReceiver<?> receiver, IntentFilter intentFilter) {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
		manager.unregisterReceiver(receiver);
		manager.registerReceiver(receiver, intentFilter);
	}
	
	public static void registerReceiverForAction(Context context, FragmentBroadcastReceiver<?> receiver, String action) {
		registerReceiver(context, receiver, new IntentFilter(action));
	}
}
