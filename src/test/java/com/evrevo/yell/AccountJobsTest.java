/*
 * Robolectric tests that drive MainActivity through the account screens against the store of a
 * Host.Backend rule. The tests seed that store and check it afterwards. Before each test,
 * earlierRun writes a push token and app version into the preferences, and some tests add a saved
 * login through loggedInAsAnna. Each test then calls start and taps views through helpers that
 * wait with host.until and settle with host.settle. They assert on screen text, toasts, the
 * activity's account store and backend rows. logOut runs after every test and clears app and SDK
 * login state, so one test's session does not carry into the next.
 */
package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.yell.adapter.DrawerMenuItem;
import com.evrevo.yell.fragment.StartFragment;
import com.evrevo.yell.fragment.login.EmailLoginFragment;
import com.evrevo.yell.fragment.login.LoginFragment;
import com.evrevo.yell.fragment.login.RemindPasswordFragment;
import com.evrevo.yell.fragment.profile.BookmarksFragment;
import com.evrevo.yell.fragment.profile.CheckinsFragment;
import com.evrevo.yell.fragment.profile.FollowersFragment;
import com.evrevo.yell.fragment.profile.FriendFragment;
import com.evrevo.yell.fragment.profile.MyProfileFragment;
import com.evrevo.yell.fragment.profile.PhotosFragment;
import com.evrevo.yell.fragment.profile.ReviewsFragment;
import com.evrevo.yell.fragment.profile.SettingsFragment;
import com.evrevo.yell.fragment.profile.SubscriptionsFragment;
import com.evrevo.yell.model.CompanyComment;
import com.evrevo.yell.model.FeedItem;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.user.NotificationActive;
import com.evrevo.yell.model.user.User;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ok.android.sdk.Odnoklassniki;

/** Account jobs: e-mail and social login, logout, profiles and follow, profile lists, settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

	/**
	 * The push token the earlier run is taken to hold. loggedInAsAnna links it to user 1, and the
	 * tests watch that devices row's user_id change on login and logout.
	 */
	private static final String DEVICE = "device-token-1";

	/**
	 * A fresh backend for each test. anna(), device() and the assertions read its store.
	 */
	@Rule
	public final Host.Backend backend = new Host.Backend();
	private Host host;
	private MainActivity activity;

	@Before
	public void earlierRun() {
		// An earlier run got a push token.
		Application app = RuntimeEnvironment.getApplication();
		// Stored version 1 keeps the saved login alive in the other tests; appUpdateLogsOut writes
		// 0 instead and expects a logout.
		PrefKey.GCM_REGISTRATION_ID.saveString(app, DEVICE).apply();
		PrefKey.getPrefs(app).edit().putInt(PrefKey.APP_VERSION.toString(), 1).apply();
	}

	@After
	public void logOut() {
		RuntimeEnvironment.getApplication().onTerminate();
		// Each SDK keeps its own session, so all three are cleared here besides the application
		// itself.
		LoginManager.getInstance().logOut();
		VKSdk.logout();
		Odnoklassniki.getInstance().clearTokens();
	}

	/** Anna is logged in with her e-mail by an earlier run of this app version; her device is registered. */
	private void loggedInAsAnna() throws Exception {
		SharedPreferences.Editor prefs = PrefKey.getPrefs(RuntimeEnvironment.getApplication()).edit();
		PrefKey.USER_EMAIL.setString(prefs, "anna@example.com");
		PrefKey.USER_PASSWORD.setString(prefs, "secret1");
		PrefKey.USER_TYPE.setInt(prefs, 0);
		// User id 1 matches the users row that anna() reads and the devices row below.
		PrefKey.USER_ID.setLong(prefs, 1L);
		prefs.apply();
		// Links the device to Anna, so login and logout tests can check the row's user_id.
		backend.getStore().table("devices").put(new JSONObject().put("token", DEVICE).put("user_id", 1));
	}

	/** Starts MainActivity as a returning user of Moscow would, on its home screen. */
	private void start() {
		host = new Host();
		activity = host.startReturning(null).get();
		// Passing a class to top requires that screen to be on top before a test goes on, as
		// throughout this class.
		host.top(StartFragment.class);
	}

	private ListView menu() {
		return (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
	}

	/** The drawer's profile item: "Profile" when logged in, else "Login". */
	private void openProfileItem() {
		host.openDrawerItem(DrawerMenuItem.MenuItemType.PROFILE);
	}

	/** Whether the drawer's profile row, as drawn (the closed drawer itself is hidden), reads the given label. */
	private boolean drawerShows(int label) {
		// Concatenates the texts of every drawn drawer row. The result is split into lines, so a
		// label matches only a whole line and not a part of a longer text.
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < menu().getChildCount(); i++) {
			out.append(Host.texts(menu().getChildAt(i)));
		}
		return Arrays.asList(out.toString().split("\n")).contains(activity.getString(label));
	}

	private View view(int id) {
		// Ids are resolved within the fragment currently on top, so the same id on a screen
		// further back is not found.
		return host.top().getView().findViewById(id);
	}

	/** Taps the view of the top screen once it shows. */
	private void click(int id) {
		// Screens fill in asynchronously, so the tap waits until the view is shown. settle(100)
		// then lets the work the tap posts run.
		host.until(() -> view(id).isShown());
		view(id).performClick();
		host.settle(100);
	}

	/** Taps a sign-in button and lets the network's screen that it starts answer. */
	private void signIn(int button) {
		click(button);
		// The sign-in starts the network's screen for a result. Once it is queued,
		// deliverStartedActivities answers it.
		host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		host.deliverStartedActivities(activity);
	}

	private void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	private String text(int id) {
		return Host.text(host.top().getView(), id);
	}

	private String toast() {
		// Only the latest toast is read, so a test that expects the same text twice resets
		// ShadowToast in between.
		return ShadowToast.getTextOfLatestToast();
	}

	private void confirm() {
		// Waits for the dialog to show, then presses its positive button.
		host.until(() -> ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(100);
	}

	/** The visible texts of the top screen. */
	private String shown() {
		return Host.texts(host.top().getView());
	}

	private ListView list() {
		return (ListView) view(R.id.ru_yell_list_view);
	}

	/** The list's rows of the given type (headers and footers left out). */
	private <T> List<T> rows(Class<T> type) {
		List<T> rows = new ArrayList<>();
		// The adapter count includes header and footer items; the type check drops them.
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			if (type.isInstance(list().getAdapter().getItem(i))) {
				rows.add(type.cast(list().getAdapter().getItem(i)));
			}
		}
		return rows;
	}

	/** Taps the row of the user with this name once it is listed. */
	private void tapUser(String name) {
		host.until(() -> position(name) >= 0);
		// The position is looked up again after the wait because the list may have changed while
		// loading. The click passes no view and id 0.
		list().performItemClick(null, position(name), 0);
	}

	private int position(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			Object item = list().getAdapter().getItem(i);
			if (item instanceof User && name.equals(((User) item).name)) {
				return i;
			}
		}
		return -1;
	}

	private JSONObject anna() {
		// Reread on every call, so each assertion sees the server row as it stands after the app's
		// requests.
		return backend.getStore().find("users", 1);
	}

	private JSONObject device() {
		// Only one devices row is seeded, so index 0 is that device.
		return backend.getStore().rows("devices").get(0);
	}

	/**
	 * Drawer "Login" → e-mail: an empty password is refused by the form; an unknown e-mail and a wrong password
	 * (checked through remote/UserAuthRequest against the stand-in) show their errors; then Anna logs in.
	 */
	@Test
	public void emailLogin() {
		start();
		host.until(() -> drawerShows(R.string.ru_yell_user_login));
		openProfileItem();
		click(R.id.ru_yell_login_yell_btn);
		host.top(EmailLoginFragment.class);

		type(R.id.ru_yell_login_email, "anna@example.com");
		click(R.id.ru_yell_do_login_btn);
		// No password was typed, so the form shows its own error without any request.
		assertEquals(activity.getString(R.string.ru_yell_empty_field_error), text(R.id.ru_yell_login_pass_error));

		type(R.id.ru_yell_login_email, "nobody@example.com");
		type(R.id.ru_yell_login_password, "secret1");
		click(R.id.ru_yell_do_login_btn);
		// An unknown e-mail is reported with the app's resource string.
		host.until(() -> activity.getString(R.string.ru_yell_no_user_with_email).equals(toast()));

		type(R.id.ru_yell_login_email, "anna@example.com");
		type(R.id.ru_yell_login_password, "secret2");
		click(R.id.ru_yell_do_login_btn);
		// A wrong password's toast is compared as literal text, not as a resource string.
		host.until(() -> "Wrong e-mail or password".equals(toast()));
		assertFalse(activity.getAccountStore().isLoggedIn());

		type(R.id.ru_yell_login_password, "secret1");
		click(R.id.ru_yell_do_login_btn);
		host.top(MyProfileFragment.class);
		host.until(() -> shown().contains("Anna Petrova"));
		// A successful login stores Anna's id 1, switches the drawer label to Profile and binds
		// the device to user 1.
		assertEquals(1L, activity.getAccountStore().getUserId());
		host.until(() -> drawerShows(R.string.ru_yell_profile));
		host.until(() -> device().optLong("user_id") == 1L);
	}

	/** E-mail login's "forgot password" link: a malformed and an unknown e-mail fail, Vera's gets a reminder. */
	@Test
	public void remindPassword() {
		start();
		openProfileItem();
		click(R.id.ru_yell_login_yell_btn);
		click(R.id.ru_yell_login_help);
		host.top(RemindPasswordFragment.class);

		type(R.id.ru_yell_remind_email, "vera@");
		click(R.id.ru_yell_do_remind_btn);
		// A malformed address is caught by the form's error view before any request.
		assertEquals(activity.getString(R.string.ru_yell_wrong_email_format), text(R.id.ru_yell_remind_email_error));

		type(R.id.ru_yell_remind_email, "nobody@example.com");
		click(R.id.ru_yell_do_remind_btn);
		host.until(() -> "There is no user with this e-mail".equals(toast()));

		type(R.id.ru_yell_remind_email, "vera@example.com");
		click(R.id.ru_yell_do_remind_btn);
		host.until(() -> activity.getString(R.string.ru_yell_succeeded_remind).equals(toast()));
		host.top(EmailLoginFragment.class);
		// The reminder row is written for user 3, Vera's id in the store.
		assertEquals(3L, backend.getStore().rows("reminders").get(0).optLong("user_id"));
	}

	/** Facebook, then VK (logged out when VK drops its token), then OK, whose account is new to the server. */
	@Test
	public void socialLogins() {
		start();
		openProfileItem();
		// Facebook sign-in resolves to user 1 and VK to user 2 in the seeded store.
		signIn(R.id.ru_yell_login_fb_btn);
		host.top(MyProfileFragment.class);
		assertEquals(1L, activity.getAccountStore().getUserId());
		activity.showHome();
		// The test waits until nobody is logged in before trying the next network.
		host.until(() -> !activity.getAccountStore().isLoggedIn());

		openProfileItem();
		signIn(R.id.ru_yell_login_vk_btn);
		host.top(MyProfileFragment.class);
		assertEquals(2L, activity.getAccountStore().getUserId());
		// Dropping the VK token outside the app must log the app out and turn the drawer item back
		// to Login.
		VKSdk.logout();
		host.until(() -> !activity.getAccountStore().isLoggedIn());
		host.until(() -> drawerShows(R.string.ru_yell_user_login));

		openProfileItem();
		signIn(R.id.ru_yell_login_okru_btn);
		host.until(() -> shown().contains("Oleg Kuznetsov"));
		long id = activity.getAccountStore().getUserId();
		assertEquals("Oleg Kuznetsov", backend.getStore().find("users", id).optString("name"));
		// A new account gets a users row and a social account row that points to the id the app
		// now holds.
		assertEquals(id, backend.getStore().socialAccount(4, "3003").optLong("user_id"));
	}

	/** Backing out of each network's login screen reports "cancelled" and logs nobody in. */
	@Test
	public void cancelledSocialLogins() {
		start();
		openProfileItem();
		for (int button : new int[] {R.id.ru_yell_login_fb_btn, R.id.ru_yell_login_vk_btn, R.id.ru_yell_login_okru_btn}) {
			// Every button ends in the same toast, so the previous one is cleared before each try.
			ShadowToast.reset();
			click(button);
			host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
			// The network's screen answers RESULT_CANCELED with no data, as backing out would.
			host.answerStartedActivity(activity, Activity.RESULT_CANCELED, null);
			host.until(() -> activity.getString(R.string.ru_yell_cancelled).equals(toast()));
			host.top(LoginFragment.class);
			assertFalse(activity.getAccountStore().isLoggedIn());
		}
	}

	/** Settings' logout row, confirmed: the session, the SDK tokens and the device's user are cleared. */
	@Test
	public void logoutFromSettings() throws Exception {
		loggedInAsAnna();
		start();
		host.until(() -> drawerShows(R.string.ru_yell_profile));
		openProfileItem();
		click(R.id.ru_yell_profile_action_button);
		host.top(SettingsFragment.class);
		ListView list = list();
		// The logout row is the last item of the settings list, so it is tapped by position count
		// - 1.
		list.performItemClick(null, list.getCount() - 1, 0);
		confirm();

		host.until(() -> !activity.getAccountStore().isLoggedIn());
		// Logout resets the saved user id to 0, clears the Facebook token and unbinds the device
		// (user_id 0).
		assertEquals(0L, PrefKey.USER_ID.readLong(activity));
		host.top(MyProfileFragment.class);
		host.until(() -> shown().contains(activity.getString(R.string.ru_yell_not_authorized)));
		host.until(() -> drawerShows(R.string.ru_yell_user_login));
		assertNull(AccessToken.getCurrentAccessToken());
		host.until(() -> device().optLong("user_id") == 0L);
	}

	/** The first start after an app update logs the user out. */
	@Test
	public void appUpdateLogsOut() throws Exception {
		loggedInAsAnna();
		// Written after the seeding, so start sees stored version 0, as after an update, with
		// Anna's login still saved.
		PrefKey.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt(PrefKey.APP_VERSION.toString(), 0).apply();
		start();
		assertFalse(activity.getAccountStore().isLoggedIn());
		assertEquals(0L, PrefKey.USER_ID.readLong(activity));
	}

	/** My profile: Anna's counts and feed; from her followers, Vera's profile: follow; from her subscriptions, unfollow after confirming. */
	@Test
	public void profilesAndFollow() throws Exception {
		loggedInAsAnna();
		start();
		openProfileItem();
		host.top(MyProfileFragment.class);
		// Waits on both the feed and the review count, so the next assertions read loaded values.
		host.until(() -> rows(FeedItem.class).size() == 9 && "3".equals(text(R.id.ru_yell_countOfReviewTextView)));
		assertEquals("2", text(R.id.ru_yell_countOfCheckinTextView));
		assertEquals("5", text(R.id.ru_yell_countOfPhotoTextView));
		assertEquals("2", text(R.id.ru_yell_countOfBookmarkTextView));
		assertEquals("1", text(R.id.ru_yell_friends_count));
		assertTrue(shown(), shown().contains("Anna Petrova added a photo"));

		click(R.id.ru_yell_followers_button_layout);
		host.top(FollowersFragment.class);
		host.until(() -> rows(User.class).size() == 2);
		tapUser("Vera Smirnova");
		host.top(FriendFragment.class);
		host.until(() -> shown().contains("Vera Smirnova"));
		click(R.id.ru_yell_profile_action_button);
		// Following is checked on the server, then the profile's friend count goes from 1 to 2
		// once the screen is back on top.
		host.until(() -> backend.getStore().follows(1, 3));
		activity.onBackPressed();
		host.top(FollowersFragment.class);
		activity.onBackPressed();
		host.top(MyProfileFragment.class);
		host.until(() -> "2".equals(text(R.id.ru_yell_friends_count)));

		click(R.id.ru_yell_friends_button_layout);
		host.top(SubscriptionsFragment.class);
		tapUser("Vera Smirnova");
		host.top(FriendFragment.class);
		click(R.id.ru_yell_profile_action_button);
		// Unfollowing asks for confirmation first; afterwards the subscriptions list drops to one
		// user.
		confirm();
		host.until(() -> !backend.getStore().follows(1, 3));
		activity.onBackPressed();
		host.top(SubscriptionsFragment.class);
		host.until(() -> rows(User.class).size() == 1);
	}

	/** The profile header's lists: Anna's reviews, check-ins, photos and bookmarks, as the server holds them. */
	@Test
	public void profileLists() throws Exception {
		loggedInAsAnna();
		start();
		openProfileItem();
		click(R.id.ru_yell_user_reviews_button_layout);
		host.top(ReviewsFragment.class);
		// The expected review count comes from the store, so the test follows whatever reviews are
		// seeded for user 1.
		int reviews = backend.getStore().where("reviews", "user_id", 1).size();
		host.until(() -> rows(Review.class).size() == reviews);
		assertTrue(shown(), shown().contains("A nice view of the river, but the prices are high."));
		activity.onBackPressed();
		click(R.id.ru_yell_user_checkins_button_layout);
		host.top(CheckinsFragment.class);
		host.until(() -> rows(CompanyComment.class).size() == 2);
		assertTrue(shown(), shown().contains("Morning coffee"));
		activity.onBackPressed();
		click(R.id.ru_yell_user_photos_button_layout);
		host.top(PhotosFragment.class);
		// Photos sit in a RecyclerView grid, so they are counted through its adapter and not with
		// rows.
		host.until(() -> ((RecyclerView) view(R.id.ru_yell_photo_grid)).getAdapter().getItemCount() == 5);
		activity.onBackPressed();
		click(R.id.ru_yell_user_bookmarks_button_layout);
		host.top(BookmarksFragment.class);
		host.until(() -> shown().contains("Fresh Day Grocery") && shown().contains("Zerno Coffee House"));
	}

	/** Settings: a picked photo cropped; an empty name refused; name, home region, push types and avatar saved on the server. */
	@Test
	public void settings() throws Exception {
		loggedInAsAnna();
		start();
		openProfileItem();
		click(R.id.ru_yell_profile_action_button);
		host.top(SettingsFragment.class);

		File photo = new File(activity.getCacheDir(), "picked.png");
		// A 900 x 600 blue PNG is written to the cache dir. It is returned below as the picked
		// image's file URI with RESULT_OK, then accepted in the crop screen.
		Bitmap bitmap = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(R.id.ru_yell_user_avatar_button);
		// The avatar button opens a dialog first; confirming it starts the picker.
		confirm();
		host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		host.answerStartedActivity(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		click(R.id.ru_yell_avatar_crop_ok);

		// A single space counts as empty. The form refuses it, and the server keeps the old name.
		type(R.id.ru_yell_user_name_field, " ");
		shadowOf(activity).clickMenuItem(R.id.ru_yell_abar_form_send);
		host.until(() -> activity.getString(R.string.ru_yell_empty_field_error).equals(text(R.id.ru_yell_user_name_error)));
		assertEquals("Anna Petrova", anna().optString("name"));

		type(R.id.ru_yell_user_name_field, "Anna P.");
		click(R.id.ru_yell_customfield_select_value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		host.until(() -> "Saint Petersburg".equals(text(R.id.ru_yell_customfield_select_value)));
		// Row 2 of the settings list is the followers notification. Its own view is passed to the
		// click, so the row can toggle what it shows.
		int row = 2;
		NotificationActive followers = (NotificationActive) list().getAdapter().getItem(row);
		list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
		shadowOf(activity).clickMenuItem(R.id.ru_yell_abar_form_send);
		// Waits until the profile is back on top and the server holds both the new name and a
		// non-empty avatar file.
		host.until(() -> host.top() instanceof MyProfileFragment && "Anna P.".equals(text(R.id.ru_yell_profileNameView))
				&& "Anna P.".equals(anna().optString("name"))
				&& backend.getFilesDir().resolve(anna().optString("avatar")).toFile().length() > 0);
		JSONObject anna = anna();
		// The region picked in the dialog is saved as edition_id 2.
		assertEquals(2L, anna.optLong("edition_id"));
		// The word-boundary pattern requires the code to be absent as a whole token. For a code of
		// 12, the text 120 does not match, because no boundary falls between 2 and 0, so only a
		// real 12 would fail the test.
		assertFalse(anna.optJSONArray("notifications").toString().matches(".*\\b" + followers.type.typeCode + "\\b.*"));
	}
}
