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
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.yell.adapter.MenuItem2;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

import backend.BackendServer;
import ru.ok.android.sdk.Odnoklassniki;

/** Account jobs: e-mail and social login, logout, profiles and follow, profile lists, settings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest {

	private static final String DEVICE = "device-token-1";

	private BackendServer backend;
	private Host host;
	private MainActivity activity;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendServer().start(BackendServer.DEFAULT_PORT);
		// An earlier run chose Moscow and got a push token.
		Application app = RuntimeEnvironment.getApplication();
		PrefKey.SKIP_INTRO.saveBoolean(app, true).apply();
		PrefKey.EDITION_ID.saveLong(app, 1L).apply();
		PrefKey.GCM_REGISTRATION_ID.saveString(app, DEVICE).apply();
		PrefKey.getPrefs(app).edit().putInt(PrefKey.APP_VERSION.toString(), 1).apply();
	}

	@After
	public void stopBackend() {
		RuntimeEnvironment.getApplication().onTerminate();
		LoginManager.getInstance().logOut();
		VKSdk.logout();
		Odnoklassniki.getInstance().clearTokens();
		backend.stop();
	}

	/** Anna is logged in with her e-mail by an earlier run of this app version; her device is registered. */
	private void loggedInAsAnna() throws Exception {
		SharedPreferences.Editor prefs = PrefKey.getPrefs(RuntimeEnvironment.getApplication()).edit();
		PrefKey.USER_EMAIL.setString(prefs, "anna@example.com");
		PrefKey.USER_PASSWORD.setString(prefs, "secret1");
		PrefKey.USER_TYPE.setInt(prefs, 0);
		PrefKey.USER_ID.setLong(prefs, 1L);
		prefs.apply();
		backend.getStore().table("devices").put(new JSONObject().put("token", DEVICE).put("user_id", 1));
	}

	private MainActivity start() {
		host = new Host();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.settle(1500);
		return activity;
	}

	private Fragment top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.ru_yell_main_container);
	}

	private <T> T top(Class<T> type) {
		assertTrue(String.valueOf(top()), type.isInstance(top()));
		return type.cast(top());
	}

	private ListView menu() {
		return (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
	}

	private MenuItem2 profileItem() {
		for (int i = 0; i < menu().getAdapter().getCount(); i++) {
			Object item = menu().getAdapter().getItem(i);
			if (item instanceof MenuItem2 && ((MenuItem2) item).type2 == MenuItem2.MenuItemType.PROFILE) {
				return (MenuItem2) item;
			}
		}
		throw new AssertionError("no profile item");
	}

	/** The drawer's profile item: "Profile" when logged in, else "Login". */
	private void openProfileItem() {
		for (int i = 0; i < menu().getAdapter().getCount(); i++) {
			if (menu().getAdapter().getItem(i) == profileItem()) {
				menu().performItemClick(null, i, i);
				host.settle(1500);
				return;
			}
		}
	}

	/** The drawer's profile row, as drawn (the closed drawer itself is hidden), reads the given label. */
	private void assertDrawerShows(int label) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < menu().getChildCount(); i++) {
			collect(menu().getChildAt(i), out);
		}
		assertTrue(out.toString(), Arrays.asList(out.toString().split("\n")).contains(activity.getString(label)));
	}

	private View view(int id) {
		return top().getView().findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		host.settle(1500);
	}

	private void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void back() {
		activity.onBackPressed();
		host.settle(1000);
	}

	private void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(1500);
	}

	/** The visible texts of the top screen. */
	private String shown() {
		StringBuilder out = new StringBuilder();
		collect(top().getView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				out.append(((TextView) view).getText()).append('\n');
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private ListView list() {
		return (ListView) view(R.id.ru_yell_list_view);
	}

	/** The list's rows of the given type (headers and footers left out). */
	private <T> List<T> rows(Class<T> type) {
		List<T> rows = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			if (type.isInstance(list().getAdapter().getItem(i))) {
				rows.add(type.cast(list().getAdapter().getItem(i)));
			}
		}
		return rows;
	}

	/** Taps the row of the user with this name. */
	private void tapUser(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			Object item = list().getAdapter().getItem(i);
			if (item instanceof User && name.equals(((User) item).name)) {
				list().performItemClick(null, i, i);
				host.settle(1500);
				return;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	private JSONObject device() {
		return backend.getStore().rows("devices").get(0);
	}

	/**
	 * Drawer "Login" → e-mail: an empty password is refused by the form; an unknown e-mail and a wrong password
	 * (through remote/UserAuthRequest against the stand-in) show their errors; then Anna logs in.
	 */
	@Test
	public void emailLogin() {
		start();
		assertDrawerShows(R.string.ru_yell_user_login);
		openProfileItem();
		click(R.id.ru_yell_login_yell_btn);
		top(EmailLoginFragment.class);

		type(R.id.ru_yell_login_email, "anna@example.com");
		click(R.id.ru_yell_do_login_btn);
		assertEquals(activity.getString(R.string.ru_yell_empty_field_error), text(R.id.ru_yell_login_pass_error));

		type(R.id.ru_yell_login_email, "nobody@example.com");
		type(R.id.ru_yell_login_password, "secret1");
		click(R.id.ru_yell_do_login_btn);
		assertEquals(activity.getString(R.string.ru_yell_no_user_with_email), ShadowToast.getTextOfLatestToast());

		type(R.id.ru_yell_login_email, "anna@example.com");
		type(R.id.ru_yell_login_password, "secret2");
		click(R.id.ru_yell_do_login_btn);
		assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getAccountStore().isLoggedIn());

		type(R.id.ru_yell_login_password, "secret1");
		click(R.id.ru_yell_do_login_btn);
		top(MyProfileFragment.class);
		assertTrue(shown(), shown().contains("Anna Petrova"));
		assertEquals(1L, activity.getAccountStore().getUserId());
		assertDrawerShows(R.string.ru_yell_profile);
		assertEquals(1L, device().optLong("user_id"));
	}

	/** E-mail login's "forgot password" link: a malformed and an unknown e-mail fail, Vera's gets a reminder. */
	@Test
	public void remindPassword() {
		start();
		openProfileItem();
		click(R.id.ru_yell_login_yell_btn);
		click(R.id.ru_yell_login_help);
		top(RemindPasswordFragment.class);

		type(R.id.ru_yell_remind_email, "vera@");
		click(R.id.ru_yell_do_remind_btn);
		assertEquals(activity.getString(R.string.ru_yell_wrong_email_format), text(R.id.ru_yell_remind_email_error));

		type(R.id.ru_yell_remind_email, "nobody@example.com");
		click(R.id.ru_yell_do_remind_btn);
		assertEquals("There is no user with this e-mail", ShadowToast.getTextOfLatestToast());

		type(R.id.ru_yell_remind_email, "vera@example.com");
		click(R.id.ru_yell_do_remind_btn);
		assertEquals(activity.getString(R.string.ru_yell_succeeded_remind), ShadowToast.getTextOfLatestToast());
		top(EmailLoginFragment.class);
		assertEquals(3L, backend.getStore().rows("reminders").get(0).optLong("user_id"));
	}

	/** Facebook, then VK (logged out when VK drops its token), then OK, whose account is new to the server. */
	@Test
	public void socialLogins() {
		start();
		openProfileItem();
		click(R.id.ru_yell_login_fb_btn);
		host.deliverStartedActivities(activity);
		top(MyProfileFragment.class);
		assertEquals(1L, activity.getAccountStore().getUserId());
		activity.showHome();
		host.settle(1000);

		openProfileItem();
		click(R.id.ru_yell_login_vk_btn);
		host.deliverStartedActivities(activity);
		top(MyProfileFragment.class);
		assertEquals(2L, activity.getAccountStore().getUserId());
		VKSdk.logout();
		host.settle(1000);
		assertFalse(activity.getAccountStore().isLoggedIn());
		assertDrawerShows(R.string.ru_yell_user_login);

		openProfileItem();
		click(R.id.ru_yell_login_okru_btn);
		host.deliverStartedActivities(activity);
		assertTrue(shown(), shown().contains("Oleg Kuznetsov"));
		long id = activity.getAccountStore().getUserId();
		assertEquals("Oleg Kuznetsov", backend.getStore().find("users", id).optString("name"));
		assertEquals(id, backend.getStore().socialAccount(4, "3003").optLong("user_id"));
	}

	/** Backing out of each network's login screen reports "cancelled" and logs nobody in. */
	@Test
	public void cancelledSocialLogins() {
		start();
		openProfileItem();
		for (int button : new int[] {R.id.ru_yell_login_fb_btn, R.id.ru_yell_login_vk_btn, R.id.ru_yell_login_okru_btn}) {
			ShadowToast.reset();
			click(button);
			host.answerStartedActivity(activity, Activity.RESULT_CANCELED, null);
			assertEquals(activity.getString(R.string.ru_yell_cancelled), ShadowToast.getTextOfLatestToast());
			top(LoginFragment.class);
			assertFalse(activity.getAccountStore().isLoggedIn());
		}
	}

	/** Settings' logout row, confirmed: the session, the SDK tokens and the device's user are cleared. */
	@Test
	public void logoutFromSettings() throws Exception {
		loggedInAsAnna();
		start();
		assertDrawerShows(R.string.ru_yell_profile);
		openProfileItem();
		click(R.id.ru_yell_profile_action_button);
		ListView list = (ListView) view(R.id.ru_yell_list_view);
		list.performItemClick(null, list.getCount() - 1, 0);
		confirm();

		assertFalse(activity.getAccountStore().isLoggedIn());
		assertEquals(0L, PrefKey.USER_ID.readLong(activity));
		top(MyProfileFragment.class);
		assertTrue(shown(), shown().contains(activity.getString(R.string.ru_yell_not_authorized)));
		assertDrawerShows(R.string.ru_yell_user_login);
		assertNull(AccessToken.getCurrentAccessToken());
		assertEquals(0L, device().optLong("user_id"));
	}

	/** The first start after an app update logs the user out. */
	@Test
	public void appUpdateLogsOut() throws Exception {
		loggedInAsAnna();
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
		top(MyProfileFragment.class);
		assertEquals("3", text(R.id.ru_yell_countOfReviewTextView));
		assertEquals("2", text(R.id.ru_yell_countOfCheckinTextView));
		assertEquals("5", text(R.id.ru_yell_countOfPhotoTextView));
		assertEquals("2", text(R.id.ru_yell_countOfBookmarkTextView));
		assertEquals("1", text(R.id.ru_yell_friends_count));
		assertEquals(9, rows(FeedItem.class).size());
		assertTrue(shown(), shown().contains("Anna Petrova added a photo"));

		click(R.id.ru_yell_followers_button_layout);
		top(FollowersFragment.class);
		assertEquals(2, rows(User.class).size());
		tapUser("Vera Smirnova");
		top(FriendFragment.class);
		assertTrue(shown(), shown().contains("Vera Smirnova"));
		click(R.id.ru_yell_profile_action_button);
		assertTrue(backend.getStore().follows(1, 3));
		back();
		back();
		assertEquals("2", text(R.id.ru_yell_friends_count));

		click(R.id.ru_yell_friends_button_layout);
		top(SubscriptionsFragment.class);
		tapUser("Vera Smirnova");
		click(R.id.ru_yell_profile_action_button);
		confirm();
		assertFalse(backend.getStore().follows(1, 3));
		back();
		assertEquals(1, rows(User.class).size());
	}

	/** The profile header's lists: Anna's reviews, check-ins, photos and bookmarks, as the server holds them. */
	@Test
	public void profileLists() throws Exception {
		loggedInAsAnna();
		start();
		openProfileItem();
		click(R.id.ru_yell_user_reviews_button_layout);
		top(ReviewsFragment.class);
		assertEquals(backend.getStore().where("reviews", "user_id", 1).size(), rows(Review.class).size());
		assertTrue(shown(), shown().contains("A nice view of the river, but the prices are high."));
		back();
		click(R.id.ru_yell_user_checkins_button_layout);
		top(CheckinsFragment.class);
		assertEquals(2, rows(CompanyComment.class).size());
		assertTrue(shown(), shown().contains("Morning coffee"));
		back();
		click(R.id.ru_yell_user_photos_button_layout);
		top(PhotosFragment.class);
		assertEquals(5, ((RecyclerView) view(R.id.ru_yell_photo_grid)).getAdapter().getItemCount());
		back();
		click(R.id.ru_yell_user_bookmarks_button_layout);
		top(BookmarksFragment.class);
		assertTrue(shown(), shown().contains("Fresh Day Grocery") && shown().contains("Zerno Coffee House"));
	}

	/** Settings: a picked photo cropped; an empty name refused; name, home region, push types and avatar saved on the server. */
	@Test
	public void settings() throws Exception {
		loggedInAsAnna();
		start();
		openProfileItem();
		click(R.id.ru_yell_profile_action_button);
		top(SettingsFragment.class);

		File photo = new File(activity.getCacheDir(), "picked.png");
		Bitmap bitmap = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(R.id.ru_yell_user_avatar_button);
		confirm();
		host.answerStartedActivity(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		click(R.id.ru_yell_avatar_crop_ok);

		type(R.id.ru_yell_user_name_field, " ");
		shadowOf(activity).clickMenuItem(R.id.ru_yell_abar_form_send);
		host.settle(1000);
		assertEquals(activity.getString(R.string.ru_yell_empty_field_error), text(R.id.ru_yell_user_name_error));
		assertEquals("Anna Petrova", backend.getStore().find("users", 1).optString("name"));

		type(R.id.ru_yell_user_name_field, "Anna P.");
		click(R.id.ru_yell_customfield_select_value);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		host.settle(1000);
		assertEquals("Saint Petersburg", text(R.id.ru_yell_customfield_select_value));
		int row = 2;
		NotificationActive followers = (NotificationActive) list().getAdapter().getItem(row);
		list().performItemClick(list().getAdapter().getView(row, null, list()), row, row);
		shadowOf(activity).clickMenuItem(R.id.ru_yell_abar_form_send);
		host.settle(2000);

		JSONObject anna = backend.getStore().find("users", 1);
		assertEquals("Anna P.", anna.optString("name"));
		assertEquals(2L, anna.optLong("edition_id"));
		assertFalse(anna.optJSONArray("notifications").toString().matches(".*\\b" + followers.type.typeCode + "\\b.*"));
		assertTrue(backend.getFilesDir().resolve(anna.optString("avatar")).toFile().length() > 0);
		top(MyProfileFragment.class);
		assertEquals("Anna P.", text(R.id.ru_yell_profileNameView));
	}
}
