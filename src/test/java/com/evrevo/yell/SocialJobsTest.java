package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.yell.adapter.DrawerMenuItem;
import com.evrevo.yell.fragment.GuideDetailFragment;
import com.evrevo.yell.fragment.GuideListFragment;
import com.evrevo.yell.fragment.PhotoFeedFragment;
import com.evrevo.yell.fragment.StartFragment;
import com.evrevo.yell.fragment.ReviewCommentsFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.login.EmailLoginFragment;
import com.evrevo.yell.fragment.login.LoginFragment;
import com.evrevo.yell.fragment.profile.FriendFragment;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.Story;
import com.evrevo.yell.model.push.PushType;
import com.facebook.FacebookActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Likes, review comments and replies, review sharing, guides and the photo feed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SocialJobsTest {

	@Rule
	public final Host.Backend backend = new Host.Backend();
	private Host host;
	private MainActivity activity;

	/**
	 * Starts MainActivity as a returning user of Moscow would: from the launcher, a deep link
	 * ("evrevo://...") or a tapped push ("type:key=id").
	 */
	private void start(String entry) {
		host = new Host();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (entry != null && entry.startsWith("evrevo:")) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(entry));
		} else if (entry != null) {
			String[] push = entry.split("[:=]");
			intent = Host.pushIntent(PushType.valueOf(push[0]), push[1], Long.parseLong(push[2]));
		}
		activity = host.startReturning(intent).get();
	}

	/** The row of the list showing the item of the type and id, scrolled into view. */
	private View row(ListView list, Class<?> type, long id) {
		host.until(() -> Host.position(list, type, id) >= 0);
		int position = Host.position(list, type, id);
		list.setSelection(position);
		host.settle(300);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The like count that the review's row shows. */
	private String likes(ListView list, long reviewId) {
		return Host.text(row(list, Review.class, reviewId), R.id.ru_yell_review_like_button);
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
		host.top(CompanyFragment.class);
		host.login("boris@example.com", "secret2");
		ListView list = (ListView) host.top().getView().findViewById(R.id.ru_yell_list_view);
		View review = row(list, Review.class, 2);
		assertEquals("1", Host.text(review, R.id.ru_yell_review_like_button));
		review.findViewById(R.id.ru_yell_review_like_button).performClick();
		host.until(() -> voters(2).length() != 1 && !"1".equals(likes(list, 2)));

		assertEquals(2, voters(2).length());
		review = row(list, Review.class, 2);
		assertEquals("2", Host.text(review, R.id.ru_yell_review_like_button));
		assertTrue(review.findViewById(R.id.ru_yell_review_like_button).isSelected());

		// A second tap takes the vote back.
		review.findViewById(R.id.ru_yell_review_like_button).performClick();
		host.until(() -> voters(2).length() != 2 && !"2".equals(likes(list, 2)));
		assertEquals(1, voters(2).length());
		review = row(list, Review.class, 2);
		assertEquals("1", Host.text(review, R.id.ru_yell_review_like_button));
		assertFalse(review.findViewById(R.id.ru_yell_review_like_button).isSelected());
	}

	/** Like, logged out: the login screen comes first, and the like follows the login. */
	@Test
	public void likeLoggedOutAsksForLoginThenLikes() throws Exception {
		start("evrevo://company/101");
		Fragment company = host.top(CompanyFragment.class);
		ListView list = (ListView) company.getView().findViewById(R.id.ru_yell_list_view);
		row(list, Review.class, 2).findViewById(R.id.ru_yell_review_like_button).performClick();
		host.top(LoginFragment.class);
		assertEquals(1, voters(2).length());

		host.top().getView().findViewById(R.id.ru_yell_login_yell_btn).performClick();
		View form = host.top(EmailLoginFragment.class).getView();
		((TextView) form.findViewById(R.id.ru_yell_login_email)).setText("boris@example.com");
		((TextView) form.findViewById(R.id.ru_yell_login_password)).setText("secret2");
		form.findViewById(R.id.ru_yell_do_login_btn).performClick();
		host.until(() -> host.top() == company && voters(2).length() != 1 && !"1".equals(likes(list, 2)));

		assertTrue(activity.getAccountStore().isLoggedIn());
		assertEquals(2, voters(2).length());
		assertEquals("2", likes(list, 2));
	}

	/**
	 * Share a review (opened from a friend's review push) on VK from its menu: VK signs in first,
	 * then the post goes; signed in to VK, it goes at once.
	 */
	@Test
	public void shareAReview() throws Exception {
		start("FRIEND_REVIEW:ru.yell.rid=2");
		host.top(ReviewCommentsFragment.class);
		// Logged out, the review can't be answered: no comment field.
		assertEquals(View.GONE, host.top().getView().findViewById(R.id.ru_yell_comment_block).getVisibility());
		ListView list = (ListView) host.top().getView().findViewById(R.id.ru_yell_list_view);
		for (int share = 0; share < 2; share++) {
			row(list, Review.class, 2).findViewById(R.id.ru_yell_review_options).performClick();
			host.settle(100);
			host.tapPopupItem(R.id.ru_yell_share_vkontakte);
			host.settle(300);
			// Only the first share opens VK's sign-in screen.
			assertEquals(share == 0, shadowOf(activity).peekNextStartedActivityForResult() != null);
			host.deliverStartedActivities(activity);
			host.until(() -> "Shared on VK".equals(ShadowToast.getTextOfLatestToast()));
			ShadowToast.reset();
		}
	}

	/**
	 * Share a review on the company's card on Facebook: Facebook signs in first, then the post goes with the
	 * company's description.
	 */
	@Test
	public void shareAReviewOnFacebook() throws Exception {
		start("evrevo://company/101");
		ListView list = (ListView) host.top(CompanyFragment.class).getView().findViewById(R.id.ru_yell_list_view);
		row(list, Review.class, 1).findViewById(R.id.ru_yell_review_options).performClick();
		host.settle(100);
		host.tapPopupItem(R.id.ru_yell_share_facebook);
		host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		host.deliverStartedActivities(activity);
		host.until(() -> "Shared on Facebook".equals(ShadowToast.getTextOfLatestToast()));
		Intent started;
		String description = null;
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			if (started.hasExtra(FacebookActivity.EXTRA_DESCRIPTION)) {
				description = started.getStringExtra(FacebookActivity.EXTRA_DESCRIPTION);
			}
		}
		assertEquals("House-roasted coffee, desserts and all-day breakfast.", description);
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
		ListView reviews = (ListView) host.top(CompanyFragment.class).getView().findViewById(R.id.ru_yell_list_view);
		host.login("boris@example.com", "secret2");
		row(reviews, Review.class, 4).findViewById(R.id.ru_yell_remark_comments_count).performClick();
		host.top(ReviewCommentsFragment.class);
		host.until(() -> Host.texts(activity).contains("Was it busy on Saturday?"));
		String texts = Host.texts(activity);
		assertTrue(texts, texts.contains("Thank you! We now have more staff on Fridays."));
		ListView list = (ListView) host.top().getView().findViewById(R.id.ru_yell_list_view);
		View official = row(list, Review.ReviewComment.class, 2);
		assertTrue(shows(Host.text(official, R.id.ru_yell_remark_name), 103, "name"));
		assertEquals(View.GONE, official.findViewById(R.id.ru_yell_comment_moderated_label).getVisibility());
		View unmoderated = row(list, Review.ReviewComment.class, question);
		assertEquals("Vera Smirnova", Host.text(unmoderated, R.id.ru_yell_remark_name));
		assertEquals(View.VISIBLE, unmoderated.findViewById(R.id.ru_yell_comment_moderated_label).getVisibility());

		TextView field = (TextView) host.top().getView().findViewById(R.id.ru_yell_comment_text_field);
		View send = host.top().getView().findViewById(R.id.ru_yell_comment_send_button);
		field.setText("Too short");
		send.performClick();
		host.until(() -> "The comment is too short".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, backend.getStore().where("review_comments", "review_id", 4).size());

		field.setText("Thanks, I will go on a Tuesday then.");
		send.performClick();
		// The field holds the text till the answer comes: once it is cleared, the text is the list's.
		host.until(() -> field.getText().length() == 0 && Host.texts(activity).contains("Thanks, I will go on a Tuesday then."));
		assertEquals(3, backend.getStore().where("review_comments", "review_id", 4).size());
	}

	/** Guides: the drawer's list for the city, a guide's cover, author and reviews, a review's company. */
	@Test
	public void guidesOfTheCityThenAGuideThenItsCompany() throws Exception {
		start(null);
		host.until(() -> host.top() instanceof StartFragment);
		host.openDrawerItem(DrawerMenuItem.MenuItemType.GUIDE);
		host.top(GuideListFragment.class);
		host.until(() -> Host.texts(activity).contains("A coffee walk around Tverskaya"));
		assertFalse(Host.texts(activity).contains("A day on Nevsky"));

		ListView list = (ListView) host.top().getView().findViewById(R.id.ru_yell_list_view);
		View guide = row(list, Story.class, 1);
		list.performItemClick(guide, list.getPositionForView(guide), 1);
		View page = host.top(GuideDetailFragment.class).getView();
		host.until(() -> "3 companies".equals(Host.text(page, R.id.ru_yell_guide_count_label)));
		assertEquals("A coffee walk around Tverskaya", Host.text(page, R.id.ru_yell_guide_title));
		assertEquals("Anna Petrova", Host.text(page, R.id.ru_yell_guide_user_name));
		assertEquals(View.VISIBLE, page.findViewById(R.id.ru_yell_guide_photo_block).getVisibility());
		page.findViewById(R.id.ru_yell_guide_user_name).performClick();
		host.top(FriendFragment.class);
		activity.onBackPressed();
		host.top(GuideDetailFragment.class);

		list = (ListView) page.findViewById(R.id.ru_yell_list_view);
		View review = row(list, Review.class, 4);
		assertTrue(shows(Host.text(review, R.id.ru_yell_remark_name), 103, "name"));
		review.findViewById(R.id.ru_yell_remark_target_block).performClick();
		host.top(CompanyFragment.class);
		host.until(() -> shows(Host.texts(activity), 103, "address"));
	}

	/** Photo feed item from a friend's photo push: header to the user and to the company, a tap to the gallery. */
	@Test
	public void photoFeedItemLinksUserCompanyAndGallery() throws Exception {
		start("FRIEND_PHOTO:ru.yell.pfid=1");
		View page = host.top(PhotoFeedFragment.class).getView();
		RecyclerView grid = (RecyclerView) page.findViewById(R.id.ru_yell_photo_grid);
		host.until(() -> grid.getChildCount() == 2);
		assertEquals("Anna Petrova added 2 photos", Host.text(page, R.id.ru_yell_photo_user_label));
		assertTrue(shows(Host.text(page, R.id.ru_yell_photo_company_name_label), 101, "name"));

		grid.getChildAt(1).performClick();
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(1, gallery.getIntExtra(GalleryActivity.PHOTO_ITEM_INDEX, -1));
		assertEquals(2, gallery.getParcelableArrayListExtra(ExtraKey.PHOTO_LIST.toString()).size());
		assertEquals(1L, gallery.getLongExtra(ExtraKey.USER_ID.toString(), 0));

		page.findViewById(R.id.ru_yell_photo_user_image).performClick();
		host.top(FriendFragment.class);
		activity.onBackPressed();
		host.top(PhotoFeedFragment.class);
		page.findViewById(R.id.ru_yell_photo_company_name_label).performClick();
		host.top(CompanyFragment.class);
		host.until(() -> shows(Host.texts(activity), 101, "address"));
	}

	/** A feed item the stand-in no longer has: the error shows with a retry, no grid. */
	@Test
	public void missingPhotoFeedItemShowsTheError() {
		start("PHOTO_NEARBY:ru.yell.pfid=99");
		host.until(() -> Host.texts(activity).contains("No such photo"));
		View page = host.top().getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.ru_yell_load_error_button).getVisibility());
		assertFalse(page.findViewById(R.id.ru_yell_photo_grid).isShown());
	}
}
