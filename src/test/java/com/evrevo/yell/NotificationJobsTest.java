package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.yell.fragment.ContestWinnerFragment;
import com.evrevo.yell.fragment.NotificationsFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.model.push.PushNotification;
import com.evrevo.yell.remote.TrackingIntentService;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Notifications, push, app update and contests, background location and analytics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class NotificationJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final Host.Backend backend = new Host.Backend();
	private Host host;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Starts MainActivity as a returning user of Moscow would; runs it until its device is registered and the bell counted. */
	private void start() {
		host = new Host();
		controller = host.startReturning(new Intent(app, MainActivity.class));
		activity = controller.get();
		// bell() returns "" while the label is hidden, so this waits for a counted bell as well as
		// a registered device.
		host.until(() -> !backend.getStore().rows("devices").isEmpty() && !bell().isEmpty());
	}

	/** Lets the 4-minute refresh that runs while the screen is visible come round. */
	private void poll() {
		// Advances the main looper's clock 241 s, one second past 4 minutes, so a refresh timer
		// due at exactly 4 minutes fires; answers from background work still need a later
		// host.until.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(241));
	}

	private String bell() {
		TextView label = (TextView) activity.findViewById(R.id.ru_yell_action_bar_notification_label);
		// A hidden label and an empty one both read as "", so "no badge" is a single value for
		// assertions.
		return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
	}

	private JSONObject notice(long id) {
		return backend.getStore().find("notifications", id);
	}

	/** Who has seen the notification first, as the stand-in keeps it. */
	private String seen(long id) {
		// If "seen" is absent, optJSONArray gives null and this throws, which Host.until counts as
		// not yet true; an empty array gives "".
		return notice(id).optJSONArray("seen").optString(0);
	}

	private int rows(ListView list) {
		// The adapter's count includes header and footer views; for example, 22 with one header
		// and one footer is 20 rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Taps the row of the notifications list that shows the given message. */
	private void tapNotice(String message) {
		ListView list = (ListView) host.top().getView().findViewById(R.id.ru_yell_list_view);
		// Positions come from getItemAtPosition, so they include headers and match the positions
		// performItemClick expects.
		host.until(() -> position(list, message) >= 0);
		int position = position(list, message);
		// A ListView has child views only for visible rows, so the row is scrolled into view and
		// laid out before its child is taken.
		list.setSelection(position);
		host.settle(300);
		// Child index is relative to the first visible row: position 25 with 20 first visible
		// gives child 5.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, position);
	}

	private static int position(ListView list, String message) {
		for (int position = 0; position < list.getCount(); position++) {
			Object item = list.getItemAtPosition(position);
			// Exact match on the message field; the first matching row wins, and -1 means none is
			// loaded yet.
			if (item instanceof PushNotification && message.equals(((PushNotification) item).message)) {
				return position;
			}
		}
		return -1;
	}

	private void openNotifications() {
		((View) activity.findViewById(R.id.ru_yell_action_bar_notification_label).getParent()).performClick();
		// Waits until the notifications screen is on top, resumed and has a view; the returned
		// fragment is not needed here.
		host.top(NotificationsFragment.class);
	}

	/** The row of the drawer whose title starts with the given text, as the drawer draws it. */
	private String drawerRow(String prefix) {
		ListView drawer = (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
		for (int position = 0; position < drawer.getCount(); position++) {
			// A null convertView makes the adapter build a fresh row, so titles can be read even
			// for rows that are not on screen.
			View row = drawer.getAdapter().getView(position, null, drawer);
			TextView title = (TextView) row.findViewById(R.id.ru_yell_item_title_view);
			if (title != null && title.getText().toString().startsWith(prefix)) {
				return title.getText().toString();
			}
		}
		return null;
	}

	/** Hands a message to GcmIntentService as GCM does and returns the notification it shows, or null. */
	private Notification receive(JSONObject data) throws Exception {
		// An explicit class plus the receive action makes the intent go to GcmIntentService; every
		// data value becomes a String extra.
		Intent message = new Intent(GcmListenerService.ACTION_RECEIVE).setClass(app, GcmIntentService.class);
		for (Iterator<String> keys = data.keys(); keys.hasNext();) {
			String key = keys.next();
			message.putExtra(key, data.getString(key));
		}
		// startService only records the intent; host.settle is what hands it to the service's
		// onStartCommand.
		app.startService(message);
		host.settle(300);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when the service posted nothing under id 1.
		return shadowOf(manager).getNotification(1);
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private AlertDialog dialog() {
		// Null when no dialog has been shown; the cast assumes the latest one is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Badge polled while visible, on the bell and in the drawer; the list pages; a tap opens and marks seen. */
	@Test
	public void notificationsBadgeListAndTap() throws Exception {
		start();
		// Before login the bell already shows a count.
		assertEquals("1", bell());
		host.login("anna@example.com", "secret1");
		for (int i = 1; i <= 20; i++) {
			backend.getStore().notify(1, 2, 3, "Vera Smirnova liked your review " + i, null);
		}
		poll();
		// The 20 notifications added on top of what the account already has make 28.
		host.until(() -> "28".equals(bell()));
		assertEquals("Notifications (28)", drawerRow("Notifications"));

		openNotifications();
		ListView list = (ListView) host.top().getView().findViewById(R.id.ru_yell_list_view);
		// The first page holds 20 rows, and opening the list clears the menu badge to 0.
		host.until(() -> rows(list) == 20 && activity.getScreenController().getMenuBadge() == 0);
		// Scrolling to the last row is what makes the list fetch the next page, up to 28 rows.
		list.setSelection(list.getCount() - 1);
		host.until(() -> rows(list) == 28);

		tapNotice("Vera Smirnova is now following you");
		host.until(() -> Host.texts(activity).contains("Member since 01.04.2023"));
		host.until(() -> "u1".equals(seen(1)));
		poll();
		// After the next refresh the badge is 27, the 28 less the one tapped.
		host.until(() -> activity.getScreenController().getMenuBadge() == 27);
	}

	/** A reader with no notifications at all is told so. */
	@Test
	public void emptyHistorySaysSo() throws Exception {
		start();
		// Removing notification 8 leaves the reader who is not logged in with no rows.
		backend.getStore().remove("notifications", notice(8));
		openNotifications();
		host.until(() -> Host.texts(activity).contains("No notifications yet"));
	}

	/** The GCM token from the stand-in is registered on start, and for the account's push types on login. */
	@Test
	public void pushTokenIsRegistered() {
		start();
		String token = PrefKey.GCM_REGISTRATION_ID.readStringFromContext(activity);
		// The same row object is polled after login, so the store must update rows in place; a
		// replaced row would make the wait below time out.
		JSONObject device = backend.getStore().rows("devices").get(0);
		assertEquals(token, device.optString("token"));
		assertEquals("7,9,13,14,15", device.optString("types"));
		assertEquals(0, device.optLong("user_id"));
		host.login("anna@example.com", "secret1");
		host.until(() -> device.optLong("user_id") == 1);
		// Login updates the existing device row instead of adding a second one.
		assertEquals(1, backend.getStore().rows("devices").size());
		assertEquals("2,3,4,5,6,7,9,11,12,13,14,15", device.optString("types"));
	}

	/** A friend's check-in reaches the device as a GCM message; the notification's tap opens the company. */
	@Test
	public void receivedPushShowsANotificationThatOpensItsScreen() throws Exception {
		start();
		host.login("anna@example.com", "secret1");
		HttpURLConnection checkin = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.DEFAULT_PORT
				+ "/api/v2/checkin/add/?id=103").openConnection();
		checkin.setRequestMethod("POST");
		checkin.setRequestProperty("X-Yell-Api-User-Principal", "0boris@example.com");
		checkin.setRequestProperty("X-Yell-Api-User-Credential", "secret2");
		checkin.setRequestProperty("X-Yell-Api-Language", "en");
		assertEquals(200, checkin.getResponseCode());
		JSONObject message = backend.getStore().rows("gcm_messages").get(0);
		assertEquals(activity.getUiController().getGcmRegistrationId(), message.getString("to"));

		Notification notification = receive(message.getJSONObject("data"));
		assertEquals("Boris Ivanov checked in at Tbilisi City Restaurant", text(notification));
		// The notification's channel must exist on the manager, or it would not show.
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotificationChannel(notification.getChannelId()));
		notification.contentIntent.send();
		// Sending the pending intent only records the started activity; it is then delivered to
		// the running activity as a new intent.
		controller.newIntent(shadowOf(app).getNextStartedActivity());
		host.top(CompanyFragment.class);
		host.until(() -> Host.texts(activity).contains("7 Maroseyka St"));
		host.until(() -> "u1".equals(seen(11)));
	}

	/** A push of no known type or string shows nothing; one value fills the string; a prize needs a login. */
	@Test
	public void pushRules() throws Exception {
		start();
		// An unknown type code yields no notification, and so does a known type naming a missing
		// string below.
		assertNull(receive(new JSONObject().put("ru.yell.push_notification_type", "x9")
				.put("ru.yell.message_resource_id", "push_new_contest")));
		assertNull(receive(new JSONObject().put("ru.yell.push_notification_type", "9")
				.put("ru.yell.message_resource_id", "push_no_such_string")));
		Notification prize = receive(new JSONObject().put("ru.yell.push_notification_type", "4")
				.put("ru.yell.message_resource_id", "push_prize").put("ru.yell.message_format_value", "a dinner"));
		assertEquals("You have won a dinner", text(prize));
		prize.contentIntent.send();
		controller.newIntent(shadowOf(app).getNextStartedActivity());
		// Waiting for an absence cannot use until, so the app simply runs for a fixed 1.5 s before
		// the check.
		host.settle(1500);
		// The message shows which screen was on top if the check fails.
		assertFalse(String.valueOf(host.top()), host.top() instanceof ContestWinnerFragment);
	}

	/** Tapping the update and contest notices shows the update prompt and the contest dialog, and marks them seen. */
	@Test
	public void appUpdateAndContestDialogs() throws Exception {
		start();
		assertNull(dialog());
		host.login("anna@example.com", "secret1");
		openNotifications();
		tapNotice("A new version of the app is out: faster search and a new map.");
		// Host.texts joins texts with newlines, so this matches the dialog's title followed by its
		// message.
		host.until(() -> Host.texts(activity).contains("Version 2.1 is available\nA new version of the app is out"));
		assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		host.until(() -> "u1".equals(seen(7)));
		// Dismissed so the contest dialog that follows is the only one showing.
		dialog().dismiss();

		tapNotice("Write a review this month and win dinner for two.");
		host.until(() -> Host.texts(activity).contains(
				"A new contest has started. Take part?\nBest review of the month\n\nWrite a review"));
		host.until(() -> "u1".equals(seen(8)));
	}

	/** The installed version gets no update button; an edition without a contest says so. */
	@Test
	public void updateAndContestRules() throws Exception {
		start();
		// The stored row is changed in place, so the next update request reads version 1.0 without
		// any account.
		notice(7).put("user_id", 0).put("version", "1.0");
		activity.sendUpdateRequest(0);
		host.until(() -> Host.texts(activity).contains("You have the latest version"));
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown());
		dialog().dismiss();
		activity.setEdition(2);
		activity.startContestRequest(0);
		host.until(() -> Host.texts(activity).contains("There are no contests now"));
	}

	/** The prize: the code is fetched, a wrong phone is refused, then the claim reaches the stand-in. */
	@Test
	public void contestPrize() throws Exception {
		start();
		host.login("anna@example.com", "secret1");
		openNotifications();
		tapNotice("Your review won a prize in the Best review of the month contest");
		View form = host.top(ContestWinnerFragment.class).getView();
		host.until(() -> ("You have won Dinner for two at Tbilisi City Restaurant! Leave your details to receive it.")
				.equals(Host.text(form, R.id.ru_yell_winner_label_text)));
		((EditText) form.findViewById(R.id.ru_yell_winner_first_name)).setText("Anna");
		((EditText) form.findViewById(R.id.ru_yell_winner_last_name)).setText("Petrova");
		((EditText) form.findViewById(R.id.ru_yell_winner_email)).setText("anna@example.com");
		((EditText) form.findViewById(R.id.ru_yell_phone_code_field)).setText("495");
		((EditText) form.findViewById(R.id.ru_yell_phone_number_field)).setText("12345");
		form.findViewById(R.id.ru_yell_btn_winner_send).performClick();
		// Five digits are refused on the form before any claim is sent, as the empty claims table
		// confirms.
		host.until(() -> "Invalid phone number".equals(Host.text(form, R.id.ru_yell_phone_error_label)));
		assertEquals(0, backend.getStore().rows("contest_claims").size());

		((EditText) form.findViewById(R.id.ru_yell_phone_number_field)).setText("1234567");
		form.findViewById(R.id.ru_yell_btn_winner_send).performClick();
		host.until(() -> Host.texts(activity).contains("Thank you, Anna!"));
		JSONObject claim = backend.getStore().rows("contest_claims").get(0);
		// The stored phone is built from the code and number fields: 495 and 1234567 become "+7
		// (495) 1234567".
		assertEquals("+7 (495) 1234567", claim.getString("phone_number"));
		assertTrue(backend.getStore().rows("contest_winners").get(0).getBoolean("claimed"));
	}

	/** A fix from the host goes to push/nearby; while the stand-in is down fixes queue and go to geo/user later. */
	@Test
	public void backgroundLocationIsReportedAndQueued() throws Exception {
		start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(55.76);
		fix.setLongitude(37.62);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		host.until(() -> !backend.getStore().rows("locations").isEmpty());
		List<JSONObject> sent = backend.getStore().rows("locations");
		assertEquals(1, sent.size());
		assertEquals(55.76, sent.get(0).getDouble("lat"), 1e-6);
		assertEquals(activity.getUiController().getGcmRegistrationId(), sent.get(0).getString("device_token"));

		backend.stop();
		for (int i = 0; i < 30; i++) {
			app.startService(new Intent(app, TrackingIntentService.class)
					.putExtra("com.evrevo.yell.TRACK.LOCATION_DATA", new LatLng(55.7 + i / 1000.0, 37.6)));
		}
		host.until(() -> queued() >= 30);
		assertEquals(30, queued());
		backend.start(BackendServer.DEFAULT_PORT);
		// One more fix after the restart is what makes the queued ones go out.
		app.startService(new Intent(app, TrackingIntentService.class)
				.putExtra("com.evrevo.yell.TRACK.LOCATION_DATA", new LatLng(55.75, 37.61)));
		// Waits for an empty queue and at least 31 rows, then demands exactly 31.
		host.until(() -> queued() == 0 && backend.getStore().rows("locations").size() >= 31);
		assertEquals(31, backend.getStore().rows("locations").size());
	}

	/** The fixes queued in the app's tracking database (read only: the app's own helper creates it). */
	private long queued() {
		// Opening throws while the app has not created the database yet, which Host.until treats
		// as not yet true.
		try (SQLiteDatabase queue = SQLiteDatabase.openDatabase(app.getDatabasePath("ru_yell_track_events.db").getPath(),
				null, SQLiteDatabase.OPEN_READONLY)) {
			return DatabaseUtils.queryNumEntries(queue, "user_location");
		}
	}

	/** Screens and events reach the GA stand-in; the start event counts launches above 5 as "5+". */
	@Test
	public void analyticsRecordsScreensAndEvents() {
		// Stored as 5 before start, so the launch that start() makes counts above 5.
		PrefKey.LAUNCH_COUNT.setInt(PrefKey.getPrefs(app).edit(), 5).apply();
		start();
		openNotifications();
		List<Map<String, String>> hits = ((YellApplication) app).getTracker().getHits();
		// Hits are kept in order, and the first one is the start event.
		Map<String, String> start = hits.get(0);
		assertEquals("event", start.get("&t"));
		assertEquals("start", start.get("&ea"));
		assertEquals("5+", start.get("&el"));
		boolean screen = false;
		for (Map<String, String> hit : hits) {
			// Any screenview hit named for the notifications screen passes.
			screen |= "screenview".equals(hit.get("&t")) && "Push notifications".equals(hit.get("&cd"));
		}
		// On failure the message lists every hit.
		assertTrue(hits.toString(), screen);
	}
}
