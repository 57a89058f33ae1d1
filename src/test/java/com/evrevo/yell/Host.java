package com.evrevo.yell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevo.common.image.ImageLoadService;
import com.evrevo.yell.remote.UploadService;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the part of the Android system around the app under Robolectric: it creates the services the
 * app starts or binds, hands started intents to them, lets the main looper run while the app's
 * background work and the backend stand-in answer, and reads the screen back as texts or a PNG.
 */
public final class Host {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;

	public Host() {
		for (Class<? extends Service> type : new Class[] {ImageLoadService.class, YellLocationService.class,
				UploadService.class}) {
			// Per intent: the plain setter keeps one binder for every bind, the last one given.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
					new ComponentName(app, type), service(type).onBind(new Intent(app, type)));
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		Service service = services.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			services.put(type, service);
		}
		return (T) service;
	}

	/** Runs the app as settle does until the condition holds or the given real time is over. */
	public boolean settleUntil(java.util.function.BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			settle(50);
		}
		return true;
	}

	/** Runs the app for the given real time: started services, main looper tasks and timers. */
	public void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		long last = System.currentTimeMillis();
		while (System.currentTimeMillis() < end) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				try {
					service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
							.onStartCommand(started, 0, ++startId);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The visible texts of the activity's window and of a showing dialog, one per line. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("-- dialog --\n");
			collect(dialog.getWindow().getDecorView(), out);
		}
		return out.toString();
	}

	/** The visible texts under one view (a screen's root), one per line. */
	public static String texts(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the activity's window into a PNG file (needs Robolectric's native graphics). */
	public static void writePng(Activity activity, String file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
	}

	/**
	 * Plays the screens that the activity started for a result (the sign-in SDK stand-ins' screens,
	 * which finish at once): each screen is built and its result handed back to the activity.
	 */
	public void deliverStartedActivities(Activity activity) {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			Activity screen;
			try {
				screen = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
						.asSubclass(Activity.class), started.intent).create().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			returnResult(activity, started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		}
	}

	/** The user answers the next screen the activity started for a result (picks a photo, or backs out). */
	public void answerStartedActivity(Activity activity, int resultCode, Intent data) {
		returnResult(activity, shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
	}

	/** As on coming back from another app's screen: the activity pauses, gets the result and resumes. */
	private void returnResult(Activity activity, Intent request, int resultCode, Intent data) {
		Instrumentation system = InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(activity);
		shadowOf(activity).receiveResult(request, resultCode, data);
		system.callActivityOnResume(activity);
		settle(1500);
	}
}
