package com.evrevo.yell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.google.android.gms.gcm.GcmListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * The start command (not a test: surefire's default patterns skip it). It starts the backend stand-in,
 * has Robolectric, as the app's host, start an activity through the manifest, lets it settle, then
 * writes a PNG of the screen and prints its visible texts. See README "Start" for the options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class AppLauncher {

	@Test
	public void start() throws Exception {
		BackendServer backend = new BackendServer().start(BackendServer.DEFAULT_PORT);
		try {
			Host host = new Host();
			Class<? extends Activity> type = Class.forName("com.evrevo.yell."
					+ System.getProperty("launch.activity", "MainActivity")).asSubclass(Activity.class);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
			String uri = System.getProperty("launch.uri");
			if (uri != null && !uri.isEmpty()) {
				intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(uri));
			}
			String push = System.getProperty("launch.push");
			if (push != null && !push.isEmpty()) {
				// A push message as GCM hands it to the app; the launcher then taps its notification.
				Intent message = new Intent(GcmListenerService.ACTION_RECEIVE)
						.setClass(RuntimeEnvironment.getApplication(), GcmIntentService.class);
				for (String pair : push.split("&")) {
					String[] keyValue = pair.split("=", 2);
					message.putExtra(keyValue[0], keyValue[1]);
				}
				host.service(GcmIntentService.class).onStartCommand(message, 0, 1);
				NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				intent = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
			}
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			long wait = Long.getLong("launch.wait", 4000L);
			host.settle(wait);
			// The first launch asks for the city: the launcher answers as a user would, with the
			// position given (default: the first city).
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& ShadowDialog.getLatestDialog().isShowing()) {
				ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
				if (list != null) {
					list.performItemClick(null, Integer.getInteger("launch.city", 0), 0);
					host.settle(wait);
				}
			}
			String png = System.getProperty("launch.png", "target/screen.png");
			Host.writePng(activity, png);
			System.out.println("== screen written to " + png + "; visible texts:");
			System.out.print(Host.texts(activity));
		} finally {
			backend.stop();
		}
	}
}
