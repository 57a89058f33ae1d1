package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import ru.ok.android.sdk.Odnoklassniki;

/** Account jobs: e-mail and social login, logout, profiles and follow, profile lists, settings. */
@RunWith(RobolectricTestRunner.class)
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

	private JSONObject device() {
		return backend.getStore().rows("devices").get(0);
	}

	/** Drawer "Login" → e-mail: an empty password is refused, a wrong one shows the server's error, then Anna logs in. */
	@Test
	public void emailLogin() {
		start();
		assertEquals(activity.getString(R.string.ru_yell_user_login), profileItem().name);
		openProfileItem();
		click(R.id.ru_yell_login_yell_btn);
		top(EmailLoginFragment.class);

		type(R.id.ru_yell_login_email, "anna@example.com");
		click(R.id.ru_yell_do_login_btn);
		assertEquals(activity.getString(R.string.ru_yell_empty_field_error), text(R.id.ru_yell_login_pass_error));

		type(R.id.ru_yell_login_password, "secret2");
		click(R.id.ru_yell_do_login_btn);
		assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getAccountStore().isLoggedIn());

		type(R.id.ru_yell_login_password, "secret1");
		click(R.id.ru_yell_do_login_btn);
		top(MyProfileFragment.class);
		assertTrue(shown(), shown().contains("Anna Petrova"));
		assertEquals(1L, activity.getAccountStore().getUserId());
		assertEquals(activity.getString(R.string.ru_yell_profile), profileItem().name);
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
		long t = System.currentTimeMillis();
		host.deliverStartedActivities(activity);
		System.out.println("FB " + (System.currentTimeMillis() - t));
		top(MyProfileFragment.class);
		assertEquals(1L, activity.getAccountStore().getUserId());
		activity.showHome();
		host.settle(1000);

		openProfileItem();
		click(R.id.ru_yell_login_vk_btn);
		t = System.currentTimeMillis();
		host.deliverStartedActivities(activity);
		System.out.println("VK " + (System.currentTimeMillis() - t));
		top(MyProfileFragment.class);
		assertEquals(2L, activity.getAccountStore().getUserId());
		VKSdk.logout();
		host.settle(1000);
		assertFalse(activity.getAccountStore().isLoggedIn());
		assertEquals(activity.getString(R.string.ru_yell_user_login), profileItem().name);

		openProfileItem();
		click(R.id.ru_yell_login_okru_btn);
		t = System.currentTimeMillis();
		host.deliverStartedActivities(activity);
		System.out.println("OK " + (System.currentTimeMillis() - t));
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
		assertEquals(activity.getString(R.string.ru_yell_profile), profileItem().name);
		openProfileItem();
		click(R.id.ru_yell_profile_action_button);
		ListView list = (ListView) view(R.id.ru_yell_list_view);
		list.performItemClick(null, list.getCount() - 1, 0);
		confirm();

		assertFalse(activity.getAccountStore().isLoggedIn());
		assertEquals(0L, PrefKey.USER_ID.readLong(activity));
		top(MyProfileFragment.class);
		assertEquals(activity.getString(R.string.ru_yell_user_login), profileItem().name);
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
}
