/*
 * Drives the app's company screens end to end under Robolectric against the backend served by the
 * Host.Backend rule, then checks both what the screens show and what the rule's store received.
 * Each test gets its own instance, so the first open call starts the app and later calls in the
 * same test push further cards onto that running activity. The view, click, type and shown helpers
 * all act on the top screen's view, so each must run only once the screen under test is on top,
 * which the host.until waits ensure. The @After hook clears the three social SDKs' sessions so
 * that sign-ins made by one test's shares do not carry into the next.
 */
package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evrevo.common.image.ImageLoader;
import com.evrevo.yell.fragment.SearchResultsFragment;
import com.evrevo.yell.fragment.StartFragment;
import com.evrevo.yell.fragment.company.CompanyBookingFragment;
import com.evrevo.yell.fragment.company.CompanyCustomFieldsFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.company.CompanyPhotosFragment;
import com.evrevo.yell.fragment.login.EmailLoginFragment;
import com.evrevo.yell.fragment.login.LoginFragment;
import com.evrevo.yell.fragment.profile.BookmarksFragment;
import com.evrevo.yell.model.company.Company;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.model.company.CompanySummary;
import com.facebook.login.LoginManager;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ok.android.sdk.Odnoklassniki;

/** Company jobs: the card, its features and booking, bookmarks, sharing, the photo grid and the gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanyJobsTest {

	/**
	 * The store is both the seed (companyCard inserts reviews) and the oracle (bookings and
	 * bookmarks rows are read back after the app acts).
	 */
	@Rule
	public final Host.Backend backend = new Host.Backend();
	private Host host;
	/**
	 * Stays null until open's first call; galleryLoadsPhotosByIdOrSaysWhy sets host directly and
	 * never sets it, since it starts only GalleryActivity.
	 */
	private MainActivity activity;

	@After
	public void logOut() {
		LoginManager.getInstance().logOut();
		VKSdk.logout();
		// The Odnoklassniki instance exists only once something created it, so clearing is skipped
		// in tests that never touched OK.
		if (Odnoklassniki.hasInstance()) {
			Odnoklassniki.getInstance().clearTokens();
		}
	}

	/** Starts the app (an earlier run chose Moscow) on its home screen, then opens a company as a list row does. */
	private CompanyFragment open(long companyId) {
		// Only the first call in a test starts the app; featuresAndBooking opens 102, 103 and 106
		// on one activity this way.
		if (activity == null) {
			host = new Host();
			activity = host.startReturning(null).get();
			host.top(StartFragment.class);
		}
		// Only the id is filled in, so the details come from the server; card waits until the
		// loaded Company carries this id.
		CompanyInfoParcelable info = new CompanyInfoParcelable();
		info.id = companyId;
		activity.getUiController().showCompany(info);
		return card(companyId);
	}

	/** Runs the app until the company's card is on top with the company loaded. */
	private CompanyFragment card(long companyId) {
		// Both checks are needed: before loading, the base may not yet be a full Company, and
		// after a second open the previous card's Company still passes the type test, so the id
		// match keeps the wait from ending on the old card.
		host.until(() -> host.top(CompanyFragment.class).getCompanyBase() instanceof Company
				&& host.top(CompanyFragment.class).getCompanyBase().id == companyId);
		return (CompanyFragment) host.top();
	}

	/**
	 * The generic return lets callers assign straight to ListView or RecyclerView; only the top
	 * screen's view is searched, so views in dialogs or other activities are not found here.
	 */
	private <T extends View> T view(int id) {
		return host.top().getView().findViewById(id);
	}

	/** Taps the view of the top screen once it shows. */
	private void click(int id) {
		// Waits for isShown rather than presence, since some views exist but stay hidden until the
		// company loads.
		host.until(() -> view(id).isShown());
		view(id).performClick();
		host.settle(100);
	}

	private void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	private String shown() {
		return Host.texts(host.top().getView());
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * getNextStartedActivity consumes what it returns, so successive calls yield intents in start
	 * order; companyCard reads the dial intent first, then the website one.
	 */
	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Installs an app on the device that takes the intents of the filter. */
	private void install(String name, IntentFilter filter) {
		ComponentName app = new ComponentName("org.example." + name, "org.example." + name + ".Main");
		// Implicit activity intents only resolve to filters that declare CATEGORY_DEFAULT, so
		// without it the installed app would never be offered.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** Taps the share button, then the item of its menu. */
	private void share(int item) {
		click(R.id.ru_yell_company_share_button);
		host.tapPopupItem(item);
		host.settle(300);
	}

	/** Shares on a network: its sign-in screen answers, then the share reports back. */
	private void shareOn(int item, String reported) {
		share(item);
		// Waits for the network's sign-in screen started for a result, has the host answer it,
		// then waits for the exact report text as the latest toast.
		host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		host.deliverStartedActivities(activity);
		host.until(() -> reported.equals(toast()));
	}

	private static boolean loaded(View container) {
		return ImageLoader.findImageView((ViewGroup) container).getDrawable() != null;
	}

	/** The card: details, header photo, call, website, address copy, the ad card, paged reviews, the category. */
	@Test
	public void companyCard() throws Exception {
		for (int i = 0; i < 12; i++) {
			// Seeds twelve published reviews for 101 with added falling by one per i, so number 0
			// is the newest and number 11 the oldest; the card later counts 14, so two reviews
			// exist beforehand.
			backend.getStore().insert("reviews", new JSONObject().put("company_id", 101).put("user_id", 2).put("score", 3)
					.put("added", 1600000000L - i).put("published", true).put("text", "Older visit number " + i));
		}
		CompanyFragment card = open(101);
		// The website text is the last detail waited for before the screen's texts are read once
		// for all the checks below.
		host.until(() -> shown().contains("zerno.example"));
		String shown = shown();
		for (String text : new String[] {"Zerno Coffee House", "3.2", "14 reviews", "Cafes", "12 Tverskaya St",
				"Mon-Fri: 08:00 - 22:00\nSat-Sun: 10:00 - 22:00", "House-roasted coffee, desserts and all-day breakfast.",
				"+7 (495) 123-45-01", "zerno.example"}) {
			assertTrue(text + " in " + shown, shown.contains(text));
		}
		assertEquals(3f, ((RatingBar) view(R.id.ru_yell_companyDetailedStars)).getRating(), 0f); // in half stars
		host.until(() -> loaded(view(R.id.ru_yell_companyPhotoHeader)));

		click(R.id.ru_yell_btn_company_call);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI keeps only the plus sign and digits: "+7 (495) 123-45-01" becomes
		// "+74951234501".
		assertEquals("tel:+74951234501", dial.getDataString());
		click(R.id.ru_yell_btn_company_website);
		assertEquals("http://zerno.example", started().getDataString());
		view(R.id.ru_yell_addressTextView).performLongClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("12 Tverskaya St", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// below the details: the ad card, then the first ten reviews from company/get; scrolling to
		// the end asks review/list for the rest
		ListView list = view(R.id.ru_yell_list_view);
		// Position 0 is the details block, so selecting 1 brings the ad card into view.
		list.setSelection(1);
		host.until(() -> shown().contains("Tbilisi City Restaurant\n4.0\n1 review\nGeorgian cuisine: 10% off lunch\n"
				+ "7 Maroseyka St\nAdvertisement"));
		Company company = (Company) card.getCompanyBase();
		// Only ten reviews arrive with the card; selecting the last row pages in the remaining
		// four (10 + 4 = 14).
		assertEquals(10, company.reviews.size());
		list.setSelection(list.getCount() - 1);
		host.until(() -> company.reviews.size() == 14);
		// The list grew with the new page, so it is scrolled to the end again to render the oldest
		// review.
		list.setSelection(list.getCount() - 1);
		host.until(() -> shown().contains("Older visit number 11"));

		// Scrolls back so the ad card is shown again, because click waits for it to be visible.
		list.setSelection(1);
		click(R.id.ru_yell_company_ad_card);
		// The ad card opens the advertised company, 103, on a new card.
		card(103);
		host.until(() -> shown().contains("Khachapuri, khinkali and Georgian wines."));
		click(R.id.ru_yell_categoryTextView);
		host.top(SearchResultsFragment.class);
		host.until(() -> shown().contains("Restaurants") && shown().contains("Tbilisi City Restaurant")
				&& shown().contains("Napoli Pizzeria"));
	}

	/** A closed company without photos, reviews or site: the closed label, no photo buttons, no site, "no reviews yet". */
	@Test
	public void cardOfAClosedCompanyWithoutContent() {
		open(107);
		// The closed label marks the card as rendered; the absence checks below are meaningful
		// only after that.
		host.until(() -> view(R.id.ru_yell_companyClosedHeader).isShown());
		assertFalse(view(R.id.ru_yell_photo_grid_button).isShown());
		assertFalse(view(R.id.ru_yell_btn_company_website).isShown());
		assertEquals(activity.getString(R.string.ru_yell_no_reviews_yet),
				((TextView) view(R.id.ru_yell_company_reviews_label)).getText().toString());
		assertFalse(shown(), shown().contains("Advertisement"));
	}

	/** Features from their button; booking by phone (dial), by the partner's link, and the appointment form. */
	@Test
	public void featuresAndBooking() {
		open(102);
		click(R.id.ru_yell_btn_company_features);
		host.top(CompanyCustomFieldsFragment.class);
		// Exact equality, not contains, so no extra or reordered field would pass.
		host.until(() -> "Payment\nCards accepted\nInternet\nFree Wi-Fi\nCuisine\nItalian\n".equals(shown()));
		// the fields' names are bold, their values plain
		ListView features = view(R.id.ru_yell_list_view);
		for (int i = 0; i < features.getChildCount(); i++) {
			if (features.getChildAt(i) instanceof TextView) {
				CharSequence text = ((TextView) features.getChildAt(i)).getText();
				boolean bold = text instanceof Spanned
						&& ((Spanned) text).getSpans(0, text.length(), StyleSpan.class)[0].getStyle() == Typeface.BOLD;
				// Name rows are expected bold and value rows plain: "Payment" is contained in the
				// string so it must be bold, "Cards accepted" is not so it must not.
				assertEquals(text.toString(), "Payment Internet Cuisine".contains(text), bold);
			}
		}
		activity.onBackPressed();

		// Back from the features screen returns to 102's card.
		card(102);
		click(R.id.ru_yell_company_book_phone);
		assertEquals("tel:+74951234502", started().getDataString());
		open(103);
		click(R.id.ru_yell_company_book_online);
		assertEquals("http://booking.example/tbilisi-city", started().getDataString());

		open(106);
		click(R.id.ru_yell_company_book_online);
		host.top(CompanyBookingFragment.class);
		host.until(() -> shown().contains("Lokon Hair Salon"));
		type(R.id.ru_yell_book_user_name, "Vera");
		type(R.id.ru_yell_phone_code_field, "495");
		// Five digits after the code are refused; the empty bookings table shows nothing was sent.
		type(R.id.ru_yell_phone_number_field, "12345");
		click(R.id.ru_yell_btn_book_send);
		host.until(() -> shown().contains(activity.getString(R.string.ru_yell_invalid_phone_format)));
		assertTrue(backend.getStore().rows("bookings").isEmpty());

		// Seven digits pass, and the stored phone is assembled as "+7 (495) 1234567".
		type(R.id.ru_yell_phone_number_field, "1234567");
		click(R.id.ru_yell_btn_book_send);
		// Searched across the whole activity, since the success message is in a dialog rather than
		// the card's view.
		host.until(() -> Host.texts(activity).contains(activity.getString(R.string.ru_yell_book_sucess_message)));
		JSONObject booking = backend.getStore().rows("bookings").get(0);
		assertEquals(106, booking.optLong("company_id"));
		assertEquals("BeautyBook", booking.optString("partner"));
		assertEquals("Vera", booking.optString("name"));
		assertEquals("+7 (495) 1234567", booking.optString("phone"));
		// Dismissing the success dialog returns to 106's card.
		ShadowDialog.getLatestDialog().dismiss();
		card(106);
	}

	/** Bookmark while logged out: login first, then it is kept; the profile's list; removal there after confirming. */
	@Test
	public void bookmarkAfterLoginThenTheList() {
		open(102);
		// Logged out, the bookmark tap leads to login instead of bookmarking.
		click(R.id.ru_yell_company_bookmark_button);
		host.top(LoginFragment.class);
		click(R.id.ru_yell_login_yell_btn);
		host.top(EmailLoginFragment.class);
		type(R.id.ru_yell_login_email, "anna@example.com");
		type(R.id.ru_yell_login_password, "secret1");
		click(R.id.ru_yell_do_login_btn);
		// After login the app returns to 102's card and applies the bookmark without a second tap;
		// user 1 is the account just signed in.
		card(102);
		host.until(() -> view(R.id.ru_yell_company_bookmark_button).isSelected() && bookmarked(1, 102)
				&& activity.getString(R.string.ru_yell_has_bookmark).equals(toast()));

		activity.getUiController().showProfile(1);
		click(R.id.ru_yell_user_bookmarks_button_layout);
		host.top(BookmarksFragment.class);
		// The profile's list shows all three of user 1's bookmarks in this order.
		host.until(() -> "Napoli Pizzeria\nFresh Day Grocery\nZerno Coffee House\n".equals(bookmarkRows()));

		openBookmark(101);
		removeBookmark();
		host.until(() -> !bookmarked(1, 101) && !view(R.id.ru_yell_company_bookmark_button).isSelected()
				&& activity.getString(R.string.ru_yell_bookmark_removed).equals(toast()));
		activity.onBackPressed();
		host.top(BookmarksFragment.class);
		host.until(() -> "Napoli Pizzeria\nFresh Day Grocery\n".equals(bookmarkRows()));

		// removed meanwhile elsewhere: the server refuses, the card and the list stay as they were
		openBookmark(105);
		// Removes a bookmark row straight from the store, so the app still shows the company as
		// bookmarked while the server no longer has it.
		backend.getStore().remove("bookmarks", backend.getStore().find("bookmarks", 2));
		int toasts = ShadowToast.shownToastCount();
		removeBookmark();
		// A fixed wait, because nothing visible changes on a refused removal; the unchanged toast
		// count shows neither a removal nor an error was reported.
		host.settle(1500);
		assertTrue(view(R.id.ru_yell_company_bookmark_button).isSelected());
		assertEquals(toasts, ShadowToast.shownToastCount());
		activity.onBackPressed();
		host.top(BookmarksFragment.class);
		host.until(() -> "Napoli Pizzeria\nFresh Day Grocery\n".equals(bookmarkRows()));
	}

	/** Taps the bookmarks list's row of the company. */
	private void openBookmark(long companyId) {
		ListView list = view(R.id.ru_yell_list_view);
		int row = Host.position(list, CompanySummary.class, companyId);
		// The company id is passed as the item id argument, as a real row tap would report it.
		list.performItemClick(list.getChildAt(row), row, companyId);
		card(companyId);
		host.until(() -> view(R.id.ru_yell_company_bookmark_button).isSelected());
	}

	private void removeBookmark() {
		click(R.id.ru_yell_company_bookmark_button);
		// Removing asks for confirmation; the positive button confirms.
		host.until(() -> ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private boolean bookmarked(long userId, long companyId) {
		// Only the user's rows are scanned, and any one with the company counts.
		for (JSONObject b : backend.getStore().where("bookmarks", "user_id", userId)) {
			if (b.optLong("company_id") == companyId) {
				return true;
			}
		}
		return false;
	}

	private String bookmarkRows() {
		ListView list = view(R.id.ru_yell_list_view);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			// Items of other types are skipped; each name ends with a newline, which is why
			// expected strings end in one.
			if (list.getItemAtPosition(i) instanceof CompanySummary) {
				rows.append(((CompanySummary) list.getItemAtPosition(i)).name).append('\n');
			}
		}
		return rows.toString();
	}

	/** Share: e-mail (none, then a mail app), SMS, copied link, and VK, OK and Facebook through their screens. */
	@Test
	public void shareCompany() throws Exception {
		open(101);
		// The store derives the same link the server hands out, so shared texts can be compared
		// exactly.
		String link = backend.getStore().companyLink(backend.getStore().find("companies", 101));

		share(R.id.ru_yell_send_email);
		assertEquals(activity.getString(R.string.ru_yell_cant_send_email), toast());
		// With no mail app installed, only the toast appears and nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
		mail.addDataType("message/rfc822");
		install("mail", mail);
		share(R.id.ru_yell_send_email);
		// The started intent carries the mail intent as its EXTRA_INTENT, so subject and text are
		// read from that inner intent.
		Intent email = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Zerno Coffee House on Yell", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Zerno Coffee House\n12 Tverskaya St\n" + link,
				email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

		IntentFilter sms = new IntentFilter(Intent.ACTION_SENDTO);
		sms.addDataScheme("smsto");
		install("sms", sms);
		share(R.id.ru_yell_send_sms);
		// Unlike the e-mail text, the SMS body opens with the "on Yell" subject line.
		assertEquals("Zerno Coffee House on Yell\n12 Tverskaya St\n" + link,
				shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("sms_body"));

		share(R.id.ru_yell_copy_link);
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.ru_yell_copied), toast());

		// each network first signs in through its screen, then the share goes on and reports back
		shareOn(R.id.ru_yell_share_vkontakte, "Shared on VK");
		shareOn(R.id.ru_yell_share_odnoklassniki, "Shared on Odnoklassniki");
		shareOn(R.id.ru_yell_share_facebook, "Shared on Facebook");
	}

	/** The company's photo grid, then the gallery: images from the stand-in, taps toggle the bar, a swipe pages back. */
	@Test
	public void photoGridAndGallery() {
		open(101);
		click(R.id.ru_yell_header_photo_placeholder);
		// The header photo opens the gallery at the first photo, index 0.
		assertEquals(0, started().getIntExtra(GalleryActivity.PHOTO_ITEM_INDEX, -1));
		click(R.id.ru_yell_photo_grid_button);
		host.top(CompanyPhotosFragment.class);
		RecyclerView grid = view(R.id.ru_yell_photo_grid);
		// Company 101 has two photos; both cells must show their images before tapping.
		host.until(() -> grid.getAdapter().getItemCount() == 2 && loaded(grid.getChildAt(0)) && loaded(grid.getChildAt(1)));
		assertTrue(shown(), shown().contains("Zerno Coffee House"));

		grid.getChildAt(1).performClick();
		Intent intent = started();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric records started intents without launching them, so the gallery is built from
		// the recorded intent.
		ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class, intent).setup();
		GalleryActivity gallery = controller.get();
		ViewPager pager = gallery.findViewById(R.id.ru_yell_photo_pager);
		// Pager pages are tagged with their positions, so tags 0 and 1 find the two pages.
		host.until(() -> loaded(pager.findViewWithTag(0)) && loaded(pager.findViewWithTag(1)));
		assertEquals(2, pager.getAdapter().getCount());
		// Tapping the second cell opens the gallery on position 1.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(Host.texts(gallery), Host.texts(gallery).contains("Window tables"));

		assertTrue(gallery.getSupportActionBar().isShowing());
		// A tap on the photo hides the action bar, a second tap shows it again.
		pager.findViewWithTag(1).performClick();
		host.until(() -> !gallery.getSupportActionBar().isShowing());
		pager.findViewWithTag(1).performClick();
		host.until(() -> gallery.getSupportActionBar().isShowing());

		pager.beginFakeDrag();
		// Dragging right by 70% of the pager's width pages back from 1 to 0; the bar stays hidden
		// afterwards.
		pager.fakeDragBy(pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		host.until(() -> pager.getCurrentItem() == 0 && Host.texts(gallery).contains("Flat white"));
		assertFalse(gallery.getSupportActionBar().isShowing());
		// back from another app, the photo swiped to is still shown
		controller.pause().stop().restart().start().resume();
		host.settle(300);
		assertEquals(0, pager.getCurrentItem());
	}

	/** Without a photo list the gallery loads a company's or a user's photos; no id or no photos is said so. */
	@Test
	public void galleryLoadsPhotosByIdOrSaysWhy() {
		// No app activity is started here; the host is needed only for its waits.
		host = new Host();
		Application app = RuntimeEnvironment.getApplication();
		// Company 101 has two photos and user 1 has five.
		assertEquals(2, galleryPages(new Intent(app, GalleryActivity.class).putExtra(ExtraKey.COMPANY_ID.toString(), 101L)));
		assertEquals(5, galleryPages(new Intent(app, GalleryActivity.class).putExtra(ExtraKey.USER_ID.toString(), 1L)));

		// Company 107 has no photos, so the no-photos text is expected.
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
				new Intent(app, GalleryActivity.class).putExtra(ExtraKey.COMPANY_ID.toString(), 107L)).setup().get();
		assertEquals(app.getString(R.string.ru_yell_no_photos), errorText(gallery));
		// Given both a company and a user id, the gallery shows the load error instead.
		gallery = Robolectric.buildActivity(GalleryActivity.class, new Intent(app, GalleryActivity.class)
				.putExtra(ExtraKey.COMPANY_ID.toString(), 101L).putExtra(ExtraKey.USER_ID.toString(), 1L)).setup().get();
		assertEquals(app.getString(R.string.ru_yell_load_error), errorText(gallery));
	}

	private int galleryPages(Intent intent) {
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		ViewPager pager = gallery.findViewById(R.id.ru_yell_photo_pager);
		// Waits for page 0's image so the adapter is filled before its count is read.
		host.until(() -> loaded(pager.findViewWithTag(0)));
		return pager.getAdapter().getCount();
	}

	/** The error the gallery shows, once it shows. */
	private String errorText(GalleryActivity gallery) {
		TextView error = gallery.findViewById(R.id.ru_yell_load_error_view);
		host.until(error::isShown);
		return error.getText().toString();
	}
}
