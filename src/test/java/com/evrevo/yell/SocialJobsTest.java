package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.adapter.MenuItem2;
import com.evrevo.yell.fragment.GuideDetailFragment;
import com.evrevo.yell.fragment.GuideListFragment;
import com.evrevo.yell.fragment.PhotoFeedFragment;
import com.evrevo.yell.fragment.ReviewCommentsFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.login.LoginFragment;
import com.evrevo.yell.fragment.profile.FriendFragment;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.Story;
import com.evrevo.yell.model.push.PushType;
import com.evrevo.yell.model.user.NewUser;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.RequestListener;
import com.evrevo.yell.remote.UserAuthRequest;

import java.util.Iterator;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Likes, review comments and replies, review sharing, guides and the photo feed (issue 11). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SocialJobsTest {

	private BackendServer backend;
	private Host host;
	private MainActivity activity;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendServer().start(BackendServer.DEFAULT_PORT);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/**
	 * Starts MainActivity as a returning user of Moscow would: from the launcher, a deep link
	 * ("evrevo://...") or a tapped push ("type:key=id").
	 */
	private MainActivity start(String entry) {
		Context app = RuntimeEnvironment.getApplication();
		PrefKey.SKIP_INTRO.saveBoolean(app, true).apply();
		PrefKey.EDITION_ID.saveLong(app, 1).apply();
		host = new Host();
		Intent intent = new Intent(app, MainActivity.class);
		if (entry != null && entry.startsWith("evrevo:")) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(entry));
		} else if (entry != null) {
			String[] push = entry.split("[:=]");
			intent.putExtra("com.evrevo.yell.PushNotificationExtraKey", true)
					.putExtra("ru.yell.push_notification_type", PushType.valueOf(push[0]).typeCode)
					.putExtra(push[1], Long.parseLong(push[2]));
		}
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		host.settle(2500);
		return activity;
	}

	/** Signs in as the e-mail login screen does: user/auth, then the session through AuthManager. */
	private void login(String email, String password) {
		final Object[] result = new Object[1];
		new UserAuthRequest(new RequestListener() {
			@Override
			public void onError2(TaskError error) {
				result[0] = error;
			}

			@Override
			public void onSuccess3(Object data) {
				result[0] = data;
			}

			@Override
			public Context getHostContext() {
				return activity;
			}
		}, new ApiRequest(ApiMethod.USER_AUTH).addIntParam("type", SocialNetwork.YELL.code)
				.addParam("identity", email).addParam("credential", password)).execute2();
		host.settleUntil(() -> result[0] != null, 5000);
		activity.getAccountStore().login((NewUser) result[0], null);
		host.settle(200);
	}

	private Fragment top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.ru_yell_main_container);
	}

	/** The row of the list showing the item that the given test accepts, scrolled into view. */
	private View row(ListView list, Class<?> type, long id) {
		host.settleUntil(() -> position(list, type, id) >= 0, 3000);
		int position = position(list, type, id);
		if (position < 0) {
			throw new AssertionError("no " + type.getSimpleName() + " " + id);
		}
		list.setSelection(position);
		host.settle(300);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static int position(ListView list, Class<?> type, long id) {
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

	private static <T> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = first(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Whether the text shows the stand-in company's field in one of its languages (the app asks by its locale). */
	private boolean shows(String text, long companyId, String field) {
		JSONObject languages = backend.getStore().find("companies", companyId).optJSONObject(field);
		for (Iterator<String> language = languages.keys(); language.hasNext();) {
			if (text.contains(languages.optString(language.next()))) {
				return true;
			}
		}
		return false;
	}

	private JSONArray voters(long reviewId) {
		return backend.getStore().find("reviews", reviewId).optJSONArray("voters");
	}

	/** Like, logged in: the vote reaches the stand-in and the row shows the new count. */
	@Test
	public void likeAReviewOnTheCompanyCard() throws Exception {
		start("evrevo://company/101");
		login("boris@example.com", "secret2");
		ListView list = (ListView) top().getView().findViewById(R.id.ru_yell_list_view);
		View review = row(list, Review.class, 2);
		assertEquals("1", text(review, R.id.ru_yell_review_like_button));
		review.findViewById(R.id.ru_yell_review_like_button).performClick();
		host.settle(1500);

		assertEquals(2, voters(2).length());
		review = row(list, Review.class, 2);
		assertEquals("2", text(review, R.id.ru_yell_review_like_button));
		assertTrue(review.findViewById(R.id.ru_yell_review_like_button).isSelected());
		Host.writePng(activity, "target/like.png");

		// A second tap takes the vote back.
		review.findViewById(R.id.ru_yell_review_like_button).performClick();
		host.settle(1500);
		assertEquals(1, voters(2).length());
		review = row(list, Review.class, 2);
		assertEquals("1", text(review, R.id.ru_yell_review_like_button));
		assertFalse(review.findViewById(R.id.ru_yell_review_like_button).isSelected());
	}

	/** Like, logged out: the login screen comes first, and the like follows the login. */
	@Test
	public void likeLoggedOutAsksForLoginThenLikes() throws Exception {
		start("evrevo://company/101");
		Fragment company = top();
		ListView list = (ListView) company.getView().findViewById(R.id.ru_yell_list_view);
		row(list, Review.class, 2).findViewById(R.id.ru_yell_review_like_button).performClick();
		host.settle(500);
		assertTrue(String.valueOf(top()), top() instanceof LoginFragment);
		assertEquals(1, voters(2).length());

		top().getView().findViewById(R.id.ru_yell_login_yell_btn).performClick();
		host.settle(500);
		View form = top().getView();
		((TextView) form.findViewById(R.id.ru_yell_login_email)).setText("boris@example.com");
		((TextView) form.findViewById(R.id.ru_yell_login_password)).setText("secret2");
		form.findViewById(R.id.ru_yell_do_login_btn).performClick();
		host.settle(2500);

		assertTrue(activity.getAccountStore().isLoggedIn());
		assertEquals(company, top());
		assertEquals(2, voters(2).length());
		assertEquals("2", text(row(list, Review.class, 2), R.id.ru_yell_review_like_button));
	}

	/**
	 * Share a review (opened from a friend's review push) on VK from its menu: VK signs in first,
	 * then the post goes; signed in to VK, it goes at once.
	 */
	@Test
	public void shareAReview() throws Exception {
		start("FRIEND_REVIEW:ru.yell.rid=2");
		assertTrue(String.valueOf(top()), top() instanceof ReviewCommentsFragment);
		// Logged out, the review can't be answered: no comment field.
		assertEquals(View.GONE, top().getView().findViewById(R.id.ru_yell_comment_block).getVisibility());
		ListView list = (ListView) top().getView().findViewById(R.id.ru_yell_list_view);
		for (int share = 0; share < 2; share++) {
			row(list, Review.class, 2).findViewById(R.id.ru_yell_review_options).performClick();
			host.settle(100);
			ListView menu = first(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
					ListView.class);
			for (int position = 0; position < menu.getCount(); position++) {
				if (((MenuItem) menu.getItemAtPosition(position)).getItemId() == R.id.ru_yell_share_vkontakte) {
					menu.performItemClick(null, position, 0);
				}
			}
			host.settle(300);
			// Only the first share opens VK's sign-in screen.
			assertEquals(share == 0, shadowOf(activity).peekNextStartedActivityForResult() != null);
			host.deliverStartedActivities(activity);
			host.settle(1000);
			assertEquals("Shared on VK", ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
		}
	}

	/**
	 * Comments: the company's official answer and an unmoderated comment show with their labels; a
	 * reply under the code's 10 characters is refused, a good one is sent and listed.
	 */
	@Test
	public void readCommentsAndReply() throws Exception {
		long question = backend.getStore().insert("review_comments", new JSONObject().put("review_id", 4).put("user_id", 3)
				.put("added", 1717360000).put("published", false).put("text", "Was it busy on Saturday?")).optLong("id");
		start("evrevo://company/103");
		login("boris@example.com", "secret2");
		ListView list = (ListView) top().getView().findViewById(R.id.ru_yell_list_view);
		row(list, Review.class, 4).findViewById(R.id.ru_yell_remark_comments_count).performClick();
		host.settle(1500);
		assertTrue(String.valueOf(top()), top() instanceof ReviewCommentsFragment);
		String texts = Host.texts(activity);
		assertTrue(texts, texts.contains("Thank you! We now have more staff on Fridays."));
		assertTrue(texts, texts.contains("Was it busy on Saturday?"));
		list = (ListView) top().getView().findViewById(R.id.ru_yell_list_view);
		View official = row(list, Review.ReviewComment.class, 2);
		assertTrue(shows(text(official, R.id.ru_yell_remark_name), 103, "name"));
		assertEquals(View.GONE, official.findViewById(R.id.ru_yell_comment_moderated_label).getVisibility());
		View unmoderated = row(list, Review.ReviewComment.class, question);
		assertEquals("Vera Smirnova", text(unmoderated, R.id.ru_yell_remark_name));
		assertEquals(View.VISIBLE, unmoderated.findViewById(R.id.ru_yell_comment_moderated_label).getVisibility());

		TextView field = (TextView) top().getView().findViewById(R.id.ru_yell_comment_text_field);
		View send = top().getView().findViewById(R.id.ru_yell_comment_send_button);
		field.setText("Too short");
		send.performClick();
		host.settle(500);
		assertEquals("The comment is too short", ShadowToast.getTextOfLatestToast());
		assertEquals(2, backend.getStore().where("review_comments", "review_id", 4).size());

		field.setText("Thanks, I will go on a Tuesday then.");
		send.performClick();
		host.settle(1500);
		assertEquals(3, backend.getStore().where("review_comments", "review_id", 4).size());
		texts = Host.texts(activity);
		assertTrue(texts, texts.contains("Thanks, I will go on a Tuesday then."));
		assertEquals("", field.getText().toString());
		Host.writePng(activity, "target/comments.png");
	}

	/** Guides: the drawer's list for the city, a guide's cover, author and reviews, a review's company. */
	@Test
	public void guidesOfTheCityThenAGuideThenItsCompany() throws Exception {
		start(null);
		ListView menu = (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
		for (int position = 0; position < menu.getCount(); position++) {
			Object item = menu.getItemAtPosition(position);
			if (item instanceof MenuItem2 && ((MenuItem2) item).type2 == MenuItem2.MenuItemType.GUIDE) {
				menu.performItemClick(null, position, 0);
			}
		}
		host.settle(1500);
		assertTrue(String.valueOf(top()), top() instanceof GuideListFragment);
		String texts = Host.texts(activity);
		assertTrue(texts, texts.contains("A coffee walk around Tverskaya"));
		assertFalse(texts, texts.contains("A day on Nevsky"));

		ListView list = (ListView) top().getView().findViewById(R.id.ru_yell_list_view);
		View guide = row(list, Story.class, 1);
		list.performItemClick(guide, list.getPositionForView(guide), 1);
		host.settle(1500);
		assertTrue(String.valueOf(top()), top() instanceof GuideDetailFragment);
		View page = top().getView();
		assertEquals("A coffee walk around Tverskaya", text(page, R.id.ru_yell_guide_title));
		assertEquals("Anna Petrova", text(page, R.id.ru_yell_guide_user_name));
		assertEquals("3 companies", text(page, R.id.ru_yell_guide_count_label));
		assertEquals(View.VISIBLE, page.findViewById(R.id.ru_yell_guide_photo_block).getVisibility());
		Host.writePng(activity, "target/guide.png");
		page.findViewById(R.id.ru_yell_guide_user_name).performClick();
		host.settle(1000);
		assertTrue(String.valueOf(top()), top() instanceof FriendFragment);
		activity.onBackPressed();
		host.settle(500);

		list = (ListView) page.findViewById(R.id.ru_yell_list_view);
		View review = row(list, Review.class, 4);
		assertTrue(shows(text(review, R.id.ru_yell_remark_name), 103, "name"));
		review.findViewById(R.id.ru_yell_remark_target_block).performClick();
		host.settle(1500);
		assertTrue(String.valueOf(top()), top() instanceof CompanyFragment);
		assertTrue(shows(Host.texts(activity), 103, "address"));
	}

	/** Photo feed item from a friend's photo push: header to the user and to the company, a tap to the gallery. */
	@Test
	public void photoFeedItemLinksUserCompanyAndGallery() throws Exception {
		start("FRIEND_PHOTO:ru.yell.pfid=1");
		assertTrue(String.valueOf(top()), top() instanceof PhotoFeedFragment);
		View page = top().getView();
		assertEquals("Anna Petrova added 2 photos", text(page, R.id.ru_yell_photo_user_label));
		assertTrue(shows(text(page, R.id.ru_yell_photo_company_name_label), 101, "name"));
		Host.writePng(activity, "target/feed.png");

		RecyclerView grid = (RecyclerView) page.findViewById(R.id.ru_yell_photo_grid);
		assertEquals(2, grid.getChildCount());
		grid.getChildAt(1).performClick();
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(1, gallery.getIntExtra(GalleryActivity.PHOTO_ITEM_INDEX, -1));
		assertEquals(2, gallery.getParcelableArrayListExtra(ExtraKey.PHOTO_LIST.toString()).size());
		assertEquals(1L, gallery.getLongExtra(ExtraKey.USER_ID.toString(), 0));

		page.findViewById(R.id.ru_yell_photo_user_image).performClick();
		host.settle(1500);
		assertTrue(String.valueOf(top()), top() instanceof FriendFragment);
		activity.onBackPressed();
		host.settle(500);
		page.findViewById(R.id.ru_yell_photo_company_name_label).performClick();
		host.settle(1500);
		assertTrue(String.valueOf(top()), top() instanceof CompanyFragment);
		assertTrue(shows(Host.texts(activity), 101, "address"));
	}

	/** A feed item the stand-in no longer has: the error shows with a retry, no grid. */
	@Test
	public void missingPhotoFeedItemShowsTheError() {
		start("PHOTO_NEARBY:ru.yell.pfid=99");
		View page = top().getView();
		String texts = Host.texts(activity);
		assertTrue(texts, texts.contains("No such photo"));
		assertEquals(View.VISIBLE, page.findViewById(R.id.ru_yell_load_error_button).getVisibility());
		assertFalse(page.findViewById(R.id.ru_yell_photo_grid).isShown());
	}
}
