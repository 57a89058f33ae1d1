package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TabHost;

import com.evrevo.yell.model.EventComment;
import com.evrevo.yell.model.History;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class OldAppCommunityJobsTest {

	private BackendServer backend;
	private Host host;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendServer().start(BackendServer.DEFAULT_PORT);
		host = new Host();
		Field history = History.class.getDeclaredField("instance");
		history.setAccessible(true);
		history.set(null, null);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private YellActivity startIn(long editionId) {
		RuntimeEnvironment.getApplication().getSharedPreferences("YellActivity", 0).edit()
				.putLong(AppState.EDITION.name, editionId).commit();
		YellActivity activity = Robolectric.buildActivity(YellActivity.class).setup().get();
		host.settle(1500);
		return activity;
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
	 * to log in); events of the city, an event with its comments, a comment.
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
		Host.writePng(activity, "target/forum.png");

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

		tab(activity, AppTab.BEST);
		select(activity, R.id.start_menu, 1);
		waitFor(activity, "Pizza masterclass");
		tapItem(activity, R.id.events, 0);
		waitFor(activity, "Meet the illustrator: children's books");
		// the user scrolls down to the comments below the event
		ListView comments = (ListView) shown(screen(activity), R.id.event_comments);
		comments.setSelection(comments.getCount() - 1);
		String event = waitFor(activity, "Yes, it is for families.");
		assertTrue(event, event.contains("Meet the illustrator: children's books") && event.contains("Free")
				&& event.contains("Can I bring my kids?"));
		Host.writePng(activity, "target/event.png");
		click(activity, R.id.btn_add_comment);
		comment(activity, R.id.comment_text_field, "See you there!");
		host.settle(1000);
		assertEquals(4, comments.getCount());
		assertEquals("See you there!", ((EventComment) comments.getItemAtPosition(1)).text);
		JSONObject added = last("event_comments");
		assertEquals(1, added.optLong("event_id"));
		assertEquals(1, added.optLong("user_id"));
	}
}
