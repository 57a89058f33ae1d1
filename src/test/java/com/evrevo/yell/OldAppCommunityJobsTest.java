package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evrevo.yell.map.CompaniesOverlay;
import com.evrevo.yell.model.EventComment;
import com.evrevo.yell.model.FeedNews;
import com.evrevo.yell.model.FeedType;
import com.evrevo.yell.model.History;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.user.Badge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import backend.BackendServer;

/**
 * Forums, events, news feed, login, profiles, friends and messages of the older app, each started
 * from YellActivity through the manifest against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class OldAppCommunityJobsTest {

	private BackendServer backend;
	private Host host;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendServer().start(BackendServer.DEFAULT_PORT);
		host = new Host();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private ActivityController<YellActivity> controller;

	/** Starts as on a later launch in the given city (no city dialog); each start is a new process. */
	private YellActivity startIn(long editionId) throws Exception {
		Field history = History.class.getDeclaredField("instance");
		history.setAccessible(true);
		history.set(null, null);
		RuntimeEnvironment.getApplication().getSharedPreferences("YellActivity", 0).edit()
				.putLong(AppState.EDITION.name, editionId).commit();
		controller = Robolectric.buildActivity(YellActivity.class).setup();
		host.settle(1500);
		return controller.get();
	}

	private static ViewGroup screen(YellActivity activity) {
		return activity.getCurrentContentView(-1);
	}

	/** The view with this id that is on screen. */
	private static View shown(View view, int id) {
		View found = view.getId() == id && view.isShown() ? view : null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = shown(((ViewGroup) view).getChildAt(i), id);
		}
		return found;
	}

	private void click(YellActivity activity, int id) {
		assertTrue(shown(screen(activity), id).performClick());
		host.settle(300);
	}

	/** Lets the app run until the screen shows the text (10 s at most); returns the screen's texts. */
	private String waitFor(YellActivity activity, String text) {
		for (int i = 0; i < 100 && !Host.texts(activity).contains(text); i++) {
			host.settle(100);
		}
		return Host.texts(activity);
	}

	private void tab(YellActivity activity, AppTab tab) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(tab.ordinal());
		host.settle(500);
	}

	private void select(YellActivity activity, int galleryId, int position) {
		((Gallery) shown(screen(activity), galleryId)).setSelection(position);
		host.settle(800);
	}

	private void tapItem(YellActivity activity, int listId, int position) {
		AdapterView<?> list = (AdapterView<?>) shown(screen(activity), listId);
		list.performItemClick(null, position, 0);
		host.settle(300);
	}

	private void comment(YellActivity activity, int fieldId, String text) {
		((EditText) shown(screen(activity), fieldId)).setText(text);
		click(activity, R.id.send_comment);
	}

	/** The user logs in with e-mail and password in the login dialog that is showing. */
	private void logIn(String email, String password) {
		AlertDialog login = dialog();
		((EditText) login.findViewById(R.id.user_email_field)).setText(email);
		((EditText) login.findViewById(R.id.user_password_field)).setText(password);
		login.findViewById(R.id.btn_user_login).performClick();
		for (int i = 0; i < 100 && login.isShowing(); i++) {
			host.settle(100);
		}
	}

	private static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	private JSONObject last(String table) {
		List<JSONObject> rows = backend.getStore().rows(table);
		return rows.get(rows.size() - 1);
	}

	/**
	 * Forum: a section's talks, a talk with its messages, a reply (empty is refused; sending asks
	 * to log in), my talks and all talks; events of the city and everywhere, an event with its
	 * comments, a comment.
	 */
	@Test
	public void forumTalksAndEventsWithComments() throws Exception {
		YellActivity activity = startIn(1);
		tab(activity, AppTab.FORUM);
		select(activity, R.id.forums_menu, 2);
		assertTrue(waitFor(activity, "Where to get good coffee near Tverskaya?").contains("Food and drinks"));
		tapItem(activity, R.id.forum_thread_list, 0);
		String talk = waitFor(activity, "Zerno on Tverskaya, window tables are great.");
		assertTrue(talk, talk.contains("Where to get good coffee near Tverskaya?")
				&& talk.contains("Looking for a cafe with good flat white and a place to work."));

		click(activity, R.id.add_thread_comment);
		comment(activity, R.id.comment_text_field, "  ");
		assertEquals("Enter the text", ShadowToast.getTextOfLatestToast());
		comment(activity, R.id.comment_text_field, "Try the roastery on Petrovka too.");
		logIn("anna@example.com", "secret1");
		assertTrue(waitFor(activity, "Try the roastery on Petrovka too.").contains("Zerno on Tverskaya"));
		JSONObject reply = last("forum_comments");
		assertEquals(1, reply.optLong("thread_id"));
		assertEquals(1, reply.optLong("user_id"));
		assertEquals("Try the roastery on Petrovka too.", reply.optString("text"));

		click(activity, R.id.back_to_forum);
		select(activity, R.id.forums_menu, 1);
		String mine = waitFor(activity, "Where to get good coffee near Tverskaya?");
		assertTrue(mine, !mine.contains("Quiet places to read"));
		select(activity, R.id.forums_menu, 0);
		String all = waitFor(activity, "Best museum for a rainy day");
		assertTrue(all, all.contains("Quiet places to read") && all.contains("Where to get good coffee"));

		tab(activity, AppTab.BEST);
		select(activity, R.id.start_menu, 1);
		assertFalse(waitFor(activity, "Pizza masterclass").contains("Night at the museum"));
		shown(screen(activity), R.id.radio_world).performClick();
		assertTrue(waitFor(activity, "Night at the museum").contains("Meet the illustrator"));
		shown(screen(activity), R.id.radio_incity).performClick();
		waitFor(activity, "Pizza masterclass");
		tapItem(activity, R.id.events, 0);
		waitFor(activity, "Meet the illustrator: children's books");
		// the user scrolls down to the comments below the event
		ListView comments = (ListView) shown(screen(activity), R.id.event_comments);
		comments.setSelection(comments.getCount() - 1);
		String event = waitFor(activity, "Yes, it is for families.");
		assertTrue(event, event.contains("Meet the illustrator: children's books") && event.contains("Free")
				&& event.contains("Can I bring my kids?"));
		click(activity, R.id.btn_add_comment);
		comment(activity, R.id.comment_text_field, "See you there!");
		host.settle(1000);
		assertEquals(4, comments.getCount());
		assertEquals("See you there!", ((EventComment) comments.getItemAtPosition(1)).text);
		JSONObject added = last("event_comments");
		assertEquals(1, added.optLong("event_id"));
		assertEquals(1, added.optLong("user_id"));
	}

	/**
	 * News feed: it asks to log in, then lists the reviews and check-ins of the people followed and
	 * the user's new followers; the map shows the check-ins.
	 */
	@Test
	public void newsFeedOfThePeopleFollowed() throws Exception {
		YellActivity activity = startIn(1);
		tab(activity, AppTab.FEED);
		assertTrue(Host.texts(activity).contains("Log in to see your feed"));
		click(activity, R.id.btn_do_login);
		logIn("anna@example.com", "secret1");
		String feed = waitFor(activity, "Пиццерия «Неаполь»");
		assertTrue(feed, feed.contains("Кафе «Белые ночи»") && feed.contains("Vera Smirnova")
				&& !feed.contains("Log in to see your feed"));
		// Boris's three reviews and two check-ins; Boris and Vera follow Anna
		ListView news = (ListView) shown(screen(activity), R.id.news_list);
		assertEquals(7, news.getCount());
		assertEquals(FeedType.FOLLOWER, ((FeedNews) news.getItemAtPosition(1)).feedType);
		assertEquals("Vera Smirnova", ((FeedNews) news.getItemAtPosition(1)).user.name);
		// the check-ins of the user and of the people followed, on the map
		click(activity, R.id.btn_feed_switch_map);
		host.settle(1500);
		assertEquals(4, ((CompaniesOverlay) activity.getMapView().getOverlays().get(0)).size());
	}

	/**
	 * Login dialog with e-mail, then my profile: reviews, check-ins, photos, statistics, my data
	 * (edited; a name is required) and badges; the login lasts to the next start, and logging out ends it.
	 */
	@Test
	public void myProfileAfterEmailLoginLastsToTheNextStart() throws Exception {
		YellActivity activity = startIn(1);
		tab(activity, AppTab.PROFILE);
		assertTrue(Host.texts(activity).contains("Log in to see your profile"));
		click(activity, R.id.btn_do_login);
		logIn("anna@example.com", "secret1");
		String profile = waitFor(activity, "Coffee first");
		assertTrue(profile, profile.contains("Anna Petrova\nCoffee first\n3 reviews\n2 check-ins") && !profile.contains("Follow"));

		assertTrue(waitFor(activity, "Great flat white and quiet tables by the window.").contains("A nice view of the river"));
		select(activity, R.id.profile_menu, 1);
		String checkins = waitFor(activity, "Morning coffee");
		assertTrue(checkins, checkins.contains("Ресторан «Нева»") && checkins.contains("Dinner with a view"));
		select(activity, R.id.profile_menu, 4);
		host.settle(1000);
		assertEquals(5, ((GridView) shown(screen(activity), R.id.user_photos_grid)).getCount());
		select(activity, R.id.profile_menu, 0);
		String stats = waitFor(activity, "Reviews this week: 0");
		assertTrue(stats, stats.contains("You follow: 1\nYour followers: 2\nFirst reviews: 3\nCheck-ins: 2"));
		select(activity, R.id.profile_menu, 2);
		String data = waitFor(activity, "anna@example.com");
		assertTrue(data, data.contains("01.01.1990\nMoscow\nFemale"));
		click(activity, R.id.user_info_edit);
		EditText name = (EditText) shown(screen(activity), R.id.user_info_name_field);
		name.setText(" ");
		click(activity, R.id.user_info_save);
		assertEquals("Enter your name", ShadowToast.getTextOfLatestToast());
		name.setText("Anna Petrova-Smith");
		((EditText) shown(screen(activity), R.id.user_info_motto_field)).setText("Tea too");
		click(activity, R.id.user_info_save);
		assertTrue(waitFor(activity, "Tea too").contains("Anna Petrova-Smith"));
		assertEquals("Tea too", backend.getStore().find("users", 1).optString("slogan"));
		assertEquals(2, backend.getStore().find("users", 1).optInt("gender"));
		select(activity, R.id.profile_menu, 5);
		// five levels each of reviews, photos and useful reviews, and one category reviewed
		GridView badges = (GridView) shown(screen(activity), R.id.user_badges_grid);
		assertEquals(16, badges.getCount());
		assertTrue(((Badge) badges.getItemAtPosition(0)).active);
		assertFalse(((Badge) badges.getItemAtPosition(3)).active);

		controller.pause().stop().destroy();
		activity = startIn(1);
		tab(activity, AppTab.PROFILE);
		assertTrue(waitFor(activity, "Tea too").contains("Anna Petrova-Smith"));
		click(activity, R.id.btn_logout);
		assertTrue(Host.texts(activity).contains("Log in to see your profile"));
		controller.pause();
		assertEquals("", activity.getPreferences(0).getString(AppState.USER_PASSWORD.name, null));
	}

	/**
	 * The login dialog asks for the e-mail and the password, refuses a wrong password, and offers to
	 * register an e-mail nobody has: "No" leaves it, "Yes" registers it and logs in.
	 */
	@Test
	public void loginDialogRefusesAWrongPasswordAndRegistersAnUnknownEmail() throws Exception {
		YellActivity activity = startIn(1);
		tab(activity, AppTab.PROFILE);
		click(activity, R.id.btn_do_login);
		AlertDialog login = dialog();
		View send = login.findViewById(R.id.btn_user_login);
		send.performClick();
		assertEquals("Enter your e-mail", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.user_email_field)).setText("anna@example.com");
		send.performClick();
		assertEquals("Enter your password", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.user_password_field)).setText("secret2");
		send.performClick();
		host.settle(1500);
		assertEquals("Wrong e-mail or password\n", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isShowing());

		((EditText) login.findViewById(R.id.user_email_field)).setText("nina@example.com");
		send.performClick();
		host.settle(1500);
		View offer = login.findViewById(R.id.suggest_register_layer);
		assertTrue(offer.isShown());
		assertEquals("There is no user with the e-mail nina@example.com. Do you want to register?",
				((TextView) login.findViewById(R.id.suggest_register_label)).getText().toString());
		login.findViewById(R.id.btn_register_no).performClick();
		assertFalse(offer.isShown());
		assertEquals(3, backend.getStore().rows("users").size());
		send.performClick();
		host.settle(1500);
		login.findViewById(R.id.btn_register_yes).performClick();
		String profile = waitFor(activity, "0 reviews");
		assertFalse(login.isShowing());
		JSONObject nina = last("users");
		assertEquals("nina@example.com", nina.optString("email"));
		assertTrue(profile, profile.contains(nina.optString("name")));
	}

	/**
	 * Friends: the people followed and the followers; a user's profile with reviews and photos;
	 * unfollow; a message to the user (empty is refused), then their conversation and a reply in it.
	 */
	@Test
	public void friendsProfilesFollowAndMessages() throws Exception {
		YellActivity activity = startIn(1);
		tab(activity, AppTab.FEED);
		click(activity, R.id.btn_do_login);
		logIn("anna@example.com", "secret1");
		waitFor(activity, "Пиццерия «Неаполь»");
		select(activity, R.id.feed_menu, 2);
		String followers = waitFor(activity, "Vera Smirnova");
		assertTrue(followers, followers.contains("Boris Ivanov\n3 reviews\n2 check-ins"));
		select(activity, R.id.feed_menu, 1);
		host.settle(1000);
		assertEquals(1, ((ListView) shown(screen(activity), R.id.friends_list)).getCount());
		tapItem(activity, R.id.friends_list, 0);
		String boris = waitFor(activity, "The best cinnamon buns on Nevsky Avenue.");
		assertTrue(boris, boris.contains("Boris Ivanov\nPetersburg by foot") && boris.contains("Unfollow"));
		select(activity, R.id.profile_menu, 1);
		assertEquals(5, ((GridView) shown(screen(activity), R.id.user_photos_grid)).getCount());
		click(activity, R.id.btn_follow);
		host.settle(1500);
		assertEquals("Boris Ivanov is not followed by you any more", ShadowToast.getTextOfLatestToast());
		assertFalse(backend.getStore().follows(1, 2));

		click(activity, R.id.btn_add_message);
		assertTrue(Host.texts(activity).contains("Boris Ivanov"));
		click(activity, R.id.message_send);
		assertEquals("Enter the message", ShadowToast.getTextOfLatestToast());
		((EditText) shown(screen(activity), R.id.message_text_field)).setText("Coming to Napoli on Friday?");
		click(activity, R.id.message_send);
		// sent, the app shows my profile
		assertTrue(waitFor(activity, "anna@example.com").contains("Anna Petrova"));
		JSONObject sent = last("messages");
		assertEquals(1, sent.optLong("from_id"));
		assertEquals(2, sent.optLong("to_id"));
		assertEquals("Coming to Napoli on Friday?", sent.optString("text"));

		// nothing in the app lists the conversations (see MyProfileViewResolver: item 8 has no view)
		HistoryNode conversation = new HistoryNode(HistoryNode.Type.CONVERSATION);
		conversation.state.putLong("conversationId", 2);
		activity.pushView(conversation);
		String messages = waitFor(activity, "Hi Boris, are you coming to Moscow soon?");
		assertTrue(messages, messages.contains("Coming to Napoli on Friday?\n")
				&& messages.indexOf("Coming to Napoli") < messages.indexOf("Next month! Any pizza place to recommend?"));
		click(activity, R.id.add_conv_message);
		comment(activity, R.id.comment_text_field, "See you at seven.");
		host.settle(1500);
		assertEquals("See you at seven.", last("messages").optString("text"));
		assertEquals(2, last("messages").optLong("to_id"));
	}

	/**
	 * Social logins of the login dialog, as far as stand-ins let them run: Twitter has no app key
	 * and fails before any connection; VK's sign-in page is played by the test (a refusal, then the
	 * stand-in VK account's redirect); Facebook signs in through the old SDK's stand-in.
	 */
	@Test
	public void socialLoginsOfTheLoginDialog() throws Exception {
		YellActivity activity = startIn(1);
		tab(activity, AppTab.PROFILE);
		click(activity, R.id.btn_do_login);
		AlertDialog login = dialog();
		login.findViewById(R.id.btn_tw_login).performClick();
		host.settle(1500);
		assertEquals("Login failed", ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.btn_vk_login).performClick();
		WebView page = (WebView) login.findViewById(R.id.ext_login_webview);
		assertTrue(page.isShown());
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://oauth.vk.com/authorize?"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"https://oauth.vk.com/blank.html#error=access_denied&error_description=User+denied");
		assertEquals("access_denied: User denied", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.user_email_field).isShown());
		login.findViewById(R.id.btn_vk_login).performClick();
		page = (WebView) login.findViewById(R.id.ext_login_webview);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"https://oauth.vk.com/blank.html#access_token=vk-token-2002&expires_in=86400&user_id=2002");
		assertTrue(waitFor(activity, "Petersburg by foot").contains("Boris Ivanov"));
		assertFalse(login.isShowing());

		click(activity, R.id.btn_logout);
		click(activity, R.id.btn_do_login);
		dialog().findViewById(R.id.btn_fb_login).performClick();
		host.deliverStartedActivities(activity);
		assertTrue(waitFor(activity, "Coffee first").contains("Anna Petrova"));
	}
}
