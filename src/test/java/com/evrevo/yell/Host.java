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
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.yell.model.push.PushType;
import com.evrevo.common.image.ImageLoadService;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.adapter.DrawerMenuItem;
import com.evrevo.yell.model.user.NewUser;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.PushHelper;
import com.evrevo.yell.remote.RequestListener;
import com.evrevo.yell.remote.UploadService;
import com.evrevo.yell.remote.UserAuthRequest;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Plays the part of the Android system around the app under Robolectric: it creates the services the
 * app starts or binds, hands started intents to them, lets the main looper run while the app's
 * background work and the backend stand-in answer, and reads the screen back as texts or a PNG.
 * For the tests it also starts MainActivity as a returning user, waits for what a step leads to, and
 * does what several tests do alike (log in, open a side menu item, find a list row or a view).
 */
public final class Host {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private int startId;
	private ActivityController<MainActivity> main;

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
	public boolean settleUntil(BooleanSupplier condition, long millis) {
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
		settle(300);
	}

	/**
	 * The backend stand-in around each test, as a JUnit rule: a fresh copy of its data is started before
	 * the test and stopped after it (a test may stop it and start it again).
	 */
	public static class Backend extends BackendServer implements TestRule {
		@Override
		public Statement apply(Statement test, Description description) {
			return new Statement() {
				@Override
				public void evaluate() throws Throwable {
					start(DEFAULT_PORT);
					try {
						test.evaluate();
					} finally {
						stop();
					}
				}
			};
		}
	}

	/** Starts MainActivity through the manifest, as the launcher does (intent null) or with the intent. */
	public ActivityController<MainActivity> start(Intent intent) {
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return main;
	}

	/** The intent that a push notification's tap hands to MainActivity: its type and the id under the given key. */
	public static Intent pushIntent(PushType type, String idKey, long id) {
		return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("com.evrevo.yell.PushNotificationExtraKey", true)
				.putExtra("ru.yell.push_notification_type", type.typeCode).putExtra(idKey, id);
	}

	/** Starts MainActivity as a returning user of Moscow would: the intro seen, the city chosen. */
	public ActivityController<MainActivity> startReturning(Intent intent) {
		PrefKey.SKIP_INTRO.saveBoolean(app, true).apply();
		PrefKey.EDITION_ID.saveLong(app, 1).apply();
		return start(intent);
	}

	/** The screen on top of the main container of the MainActivity started last. */
	public Fragment top() {
		return main.get().getSupportFragmentManager().findFragmentById(R.id.ru_yell_main_container);
	}

	/** Runs the app until the top screen is one of the type, resumed and shown, and returns it. */
	public <T> T top(Class<T> type) {
		until(() -> type.isInstance(top()) && top().isResumed() && top().getView() != null);
		return type.cast(top());
	}

	/**
	 * Runs the app until the condition holds (one that throws does not hold yet); after 15 s fails with
	 * what MainActivity shows and the last toast, or with what the condition throws.
	 */
	public void until(BooleanSupplier condition) {
		if (!settleUntil(() -> {
			try {
				return condition.getAsBoolean();
			} catch (RuntimeException e) {
				return false;
			}
		}, 15000) && !condition.getAsBoolean()) {
			throw new AssertionError("timed out; on screen:\n" + (main != null ? texts(main.get()) : "")
					+ "last toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Signs in as the e-mail login screen does: user/auth through the app's UserAuthRequest, the
	 * session through AuthManager, then the account's push types.
	 */
	public void login(String email, String password) {
		MainActivity activity = main.get();
		Object[] result = new Object[1];
		// The request holds its listener weakly, as it holds a screen: the listener is kept here till the answer.
		RequestListener listener = new RequestListener() {
			@Override
			public void onRequestError(TaskError error) {
				result[0] = error;
			}

			@Override
			public void onRequestSuccess(Object data) {
				result[0] = data;
			}

			@Override
			public Context getHostContext() {
				return activity;
			}
		};
		new UserAuthRequest(listener, new ApiRequest(ApiMethod.USER_AUTH).addIntParam("type", SocialNetwork.YELL.code)
				.addParam("identity", email).addParam("credential", password)).execute();
		until(() -> result[0] != null);
		Reference.reachabilityFence(listener);
		if (!(result[0] instanceof NewUser)) {
			throw new AssertionError(email + ": " + result[0]);
		}
		activity.getAccountStore().login((NewUser) result[0], null);
		PushHelper.registerPushTokens(activity);
		settle(300);
	}

	/** Opens the side menu's item of the given type, as a tap on its row. */
	public void openDrawerItem(DrawerMenuItem.MenuItemType type) {
		ListView drawer = (ListView) main.get().findViewById(R.id.ru_yell_main_nav_drawer);
		for (int i = 0; i < drawer.getCount(); i++) {
			Object item = drawer.getItemAtPosition(i);
			if (item instanceof DrawerMenuItem && ((DrawerMenuItem) item).itemType == type) {
				drawer.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(type + " is not in the side menu");
	}

	/** The position in the list of the item of the type whose public id field is the given one, or -1. */
	public static int position(AdapterView<?> list, Class<?> type, long id) {
		for (int position = 0; position < list.getCount(); position++) {
			Object item = list.getItemAtPosition(position);
			try {
				if (type.isInstance(item) && type.getField("id").getLong(item) == id) {
					return position;
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		return -1;
	}

	/** Taps the item with the given id in the popup menu that opened last. */
	public void tapPopupItem(int itemId) {
		ListView menu = find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
		for (int position = 0; position < menu.getCount(); position++) {
			if (((MenuItem) menu.getItemAtPosition(position)).getItemId() == itemId) {
				menu.performItemClick(menu.getChildAt(position), position, itemId);
				return;
			}
		}
		throw new AssertionError("no item " + itemId + " in the popup menu");
	}

	/** The first view of the type under the given one (or itself). */
	public static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text view under the given one (or itself), shown in it, whose text or hint is the given one. */
	public static TextView find(View view, String text) {
		if (view instanceof TextView && (text.contentEquals(((TextView) view).getText())
				|| text.contentEquals(String.valueOf(((TextView) view).getHint())))) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			TextView found = child.getVisibility() == View.VISIBLE ? find(child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text of the text view with this id under the given view. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The device's GPS reports a fix here with 1.5 km accuracy; the app is run until it has it. */
	public void locate(double lat, double lon) {
		ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(1500);
		location.setTime(System.currentTimeMillis());
		locations.simulateLocation(location);
		until(() -> main.get().getLocationRadius() == 1500);
	}
}
