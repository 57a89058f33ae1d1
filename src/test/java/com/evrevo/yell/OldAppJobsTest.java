package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.evrevo.yell.map.CompaniesOverlay;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.History;
import com.evrevo.yell.model.Review;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** Jobs of the older app, each started from YellActivity through the manifest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class OldAppJobsTest {

	private BackendServer backend;
	private Host host;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendServer().start(BackendServer.DEFAULT_PORT);
		host = new Host();
		// The tab history is a process-wide singleton: each test starts as a fresh process would.
		Field history = History.class.getDeclaredField("instance");
		history.setAccessible(true);
		history.set(null, null);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private ActivityController<YellActivity> controller;

	private YellActivity start() {
		controller = Robolectric.buildActivity(YellActivity.class).setup();
		host.settle(1500);
		return controller.get();
	}

	/** Starts as on a later launch in the given city (no city dialog). */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("YellActivity", 0);
	}

	private YellActivity startIn(long editionId) {
		prefs().edit().putLong(AppState.EDITION.name, editionId).commit();
		return start();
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

	/** Waits for the gallery of companies on screen to hold this company; returns its position. */
	private int find(YellActivity activity, long id) {
		for (int i = 0; i < 100; i++) {
			Gallery companies = (Gallery) shown(screen(activity), R.id.companies);
			for (int position = 0; companies != null && position < companies.getCount(); position++) {
				if (((CompanyShort) companies.getItemAtPosition(position)).id == id) {
					return position;
				}
			}
			host.settle(100);
		}
		throw new AssertionError("no company " + id);
	}

	/** Opens a company (or the add-company card, -2) from the gallery of companies on screen, as a tap. */
	private void open(YellActivity activity, long id, String textOfIt) {
		int position = find(activity, id);
		Gallery companies = (Gallery) shown(screen(activity), R.id.companies);
		companies.setSelection(position);
		host.settle(300);
		companies.performItemClick(null, position, 0);
		waitFor(activity, textOfIt);
	}

	/** The user logs in with e-mail and password in the login dialog that is showing. */
	private void logIn(String email, String password) {
		AlertDialog login = dialog();
		((EditText) login.findViewById(R.id.user_email_field)).setText(email);
		((EditText) login.findViewById(R.id.user_password_field)).setText(password);
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.btn_user_login).performClick();
		for (int i = 0; i < 100 && login.isShowing() && ShadowToast.shownToastCount() == toasts; i++) {
			host.settle(100);
		}
	}

	private static AlertDialog dialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
		return dialog;
	}

	private void choose(int position) {
		dialog().getListView().performItemClick(null, position, 0);
		host.settle(300);
	}

	/** A first start asks for the city, then shows the five tabs and the start screen of that city. */
	@Test
	public void firstStartAsksForTheCityThenShowsTheTabs() {
		YellActivity activity = start();
		assertEquals("Saint Petersburg", dialog().getListView().getItemAtPosition(1));
		choose(1);
		waitFor(activity, "Кафе «Белые ночи»");

		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(R.id.tab_best_container, tabs.getCurrentView().getId());
		String texts = Host.texts(activity);
		assertTrue(texts, texts.contains("BEST") && texts.contains("PROFILE") && texts.contains("Кафе «Белые ночи»"));
		View spinner = activity.findViewById(R.id.loader_spinner_view);
		assertEquals(View.GONE, spinner.getVisibility());
		controller.pause();
		SharedPreferences prefs = activity.getPreferences(0);
		assertEquals(2L, prefs.getLong(AppState.EDITION.name, 0));
	}

	/** Every third start offers to rate the app: later asks again, rating opens the store and asks no more. */
	@Test
	public void everyThirdStartOffersToRateTheApp() {
		prefs().edit().putLong(AppState.EDITION.name, 1).putInt(AppState.LAUNCH_COUNT.name, 2).commit();
		YellActivity activity = start();
		assertEquals("Remind me later", dialog().getListView().getItemAtPosition(1));
		choose(1);
		assertTrue(Host.texts(activity).contains("BEST"));
		restart(5);
		choose(0);
		assertEquals("market://details?id=com.evrevo.yell",
				shadowOf(controller.get()).getNextStartedActivity().getDataString());
		restart(8);
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(9, prefs().getInt(AppState.LAUNCH_COUNT.name, 0));
	}

	/** The app is closed and started again, as the given launch that was counted last. */
	private void restart(int launchCount) {
		controller.pause().stop().destroy();
		assertTrue(prefs().contains(AppState.APP_VERSION.name));
		prefs().edit().putInt(AppState.LAUNCH_COUNT.name, launchCount).commit();
		start();
	}

	/**
	 * Start screen: hot places of the city, a category's companies, the categories and their rubrics
	 * down to a company list, its companies on the map, and a text search; an empty search is refused.
	 */
	@Test
	public void startScreenRubricsListsAndSearchOnTheMap() {
		YellActivity activity = startIn(1);
		waitFor(activity, "Кофейня «Зерно»");

		Gallery menu = (Gallery) activity.findViewById(R.id.start_menu);
		menu.setSelection(3);
		find(activity, -2);
		String food = Host.texts(activity);
		assertTrue(food, food.contains("Пиццерия «Неаполь»") && !food.contains("Places where people check in now"));

		menu.setSelection(0);
		waitFor(activity, "Рестораны и кафе");
		((ListView) screen(activity).findViewById(R.id.rubric_list)).performItemClick(null, 0, 0);
		assertTrue(waitFor(activity, "Пиццерии").contains("Кафе\n"));
		((ListView) screen(activity).findViewById(R.id.rubric_list)).performItemClick(null, 2, 0);
		String pizzerias = waitFor(activity, "Пиццерия «Неаполь»");
		assertTrue(pizzerias, pizzerias.contains("Пиццерии\n") && pizzerias.contains("Пиццерия «Неаполь»")
				&& !pizzerias.contains("Кофейня «Зерно»"));

		click(activity, R.id.btn_result_map_switch);
		MapView map = activity.getMapView();
		CompaniesOverlay markers = (CompaniesOverlay) map.getOverlays().get(0);
		assertEquals(1, markers.size());
		assertEquals("Пиццерия «Неаполь»", markers.getItem(0).getTitle());
		// The user taps the marker: its card offers the company.
		Point at = map.getProjection().toPixels(markers.getItem(0).getPoint(), null);
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y - 5, 0));
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 5, 0));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(activity, "+7 (495) 123-45-02").contains("Мясницкая ул., 20"));

		activity.onBackPressed();
		activity.onBackPressed();
		activity.onBackPressed();
		waitFor(activity, "Places where people check in now");
		click(activity, R.id.btn_search);
		EditText what = (EditText) screen(activity).findViewById(R.id.search_field);
		what.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Enter what to search for or choose a category", ShadowToast.getTextOfLatestToast());
		what.setText("ресторан");
		what.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		String found = waitFor(activity, "Ресторан «Тбилиси-Сити»");
		assertTrue(found, found.contains("Search results") && !found.contains("Places where people check in now"));
		// a hit in the name comes first
		assertEquals(103, ((CompanyShort) ((Gallery) shown(screen(activity), R.id.companies)).getItemAtPosition(0)).id);
	}

	/**
	 * "Search here" looks for the category only inside the map on screen; without a connection nothing
	 * is asked, and a server that does not answer is reported.
	 */
	@Test
	public void searchHereLooksInsideTheMapOnly() throws Exception {
		YellActivity activity = startIn(1);
		((Gallery) activity.findViewById(R.id.start_menu)).setSelection(3);
		find(activity, -2);
		click(activity, R.id.btn_map_switch);
		MapView map = activity.getMapView();
		assertEquals(3, ((CompaniesOverlay) map.getOverlays().get(0)).size());
		// the user zooms in on Zerno
		map.getController().setCenter(new GeoPoint(55763800, 37606000));
		map.getController().setZoom(17);

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(activity, R.id.btn_map_reload);
		assertEquals("No Internet connection", ShadowToast.getTextOfLatestToast());
		backend.stop();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		click(activity, R.id.btn_map_reload);
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast().startsWith("No"); i++) {
			host.settle(100);
		}
		assertEquals("The server answered with an error", ShadowToast.getTextOfLatestToast());

		backend = new BackendServer().start(BackendServer.DEFAULT_PORT);
		click(activity, R.id.btn_map_reload);
		for (int i = 0; i < 100 && map.getOverlays().size() < 4; i++) {
			host.settle(100);
		}
		CompaniesOverlay found = (CompaniesOverlay) map.getOverlays().get(map.getOverlays().size() - 2);
		assertEquals(1, found.size());
		assertEquals("Кофейня «Зерно»", found.getItem(0).getTitle());
	}

	/** Hot places longer than a page end in a loading card; reaching it loads the next page into the list. */
	@Test
	public void hotPlacesLoadTheirNextPageAtTheEnd() throws Exception {
		long last = 0;
		for (int i = 1; i <= 20; i++) {
			last = backend.getStore().insert("companies", new JSONObject("{edition_id: 1, name: {ru: 'Кафе №" + i
					+ "'}, address: {ru: 'Арбат, " + i + "'}, wgs: {lat: 55.75, lon: 37.59}, category_ids: [11], phones: []}"))
					.optLong("id");
			backend.getStore().insert("checkins", new JSONObject("{user_id: 2, company_id: " + last + ", added: " + (1700000000 + i) + "}"));
		}
		YellActivity activity = startIn(1);
		int loading = find(activity, -1);
		assertEquals(20, loading);
		Gallery hot = (Gallery) shown(screen(activity), R.id.companies);
		hot.setSelection(loading);
		find(activity, backend.getStore().rows("companies").get(12).optLong("id"));
		assertEquals(25, hot.getCount());
	}

	/**
	 * Company view from a list: details, reviews, the company on the map, bookmarks (twice is refused),
	 * then the bookmarks list of the profile after logging in, where one is removed.
	 */
	@Test
	public void companyViewMapReviewsAndBookmarks() {
		YellActivity activity = startIn(1);
		waitFor(activity, "Кофейня «Зерно»");
		open(activity, 101, "+7 (495) 123-45-01");
		String company = waitFor(activity, "Good coffee, a bit crowded at lunch time.");
		assertTrue(company, company.contains("Тверская ул., 12") && company.contains("The staff remember regulars."));

		click(activity, R.id.btn_company_map_switch);
		MapView map = activity.getMapView();
		assertEquals(R.id.company_view_layout, screen(activity).getId());
		assertTrue(((View) map.getParent()).isShown());
		assertEquals(55757000, map.getMapCenter().getLatitudeE6(), 20000);
		click(activity, R.id.btn_company_map_switch);

		click(activity, R.id.add_cmp_bookmark);
		assertEquals("Bookmark added", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.add_cmp_bookmark);
		assertEquals("This company is bookmarked already", ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		// the start screen reloads its hot places
		host.settle(2000);
		open(activity, 103, "+7 (495) 123-45-03");
		click(activity, R.id.add_cmp_bookmark);

		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(4);
		host.settle(500);
		click(activity, R.id.btn_do_login);
		logIn("anna@example.com", "secret1");
		waitFor(activity, "Anna Petrova");
		((Gallery) screen(activity).findViewById(R.id.profile_menu)).setSelection(6);
		String bookmarks = waitFor(activity, "Ресторан «Тбилиси-Сити»");
		assertTrue(bookmarks, bookmarks.contains("Кофейня «Зерно»") && bookmarks.contains("Tap the cross to remove a bookmark"));
		Gallery list = (Gallery) screen(activity).findViewById(R.id.companies);
		for (int i = 0; i < list.getChildCount(); i++) {
			View remove = list.getChildAt(i).findViewById(R.id.btn_remove_bookmark);
			if (Long.valueOf(101).equals(remove.getTag())) {
				remove.performClick();
			}
		}
		assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());
		controller.pause();
		assertEquals("103", activity.getPreferences(0).getString(AppState.BOOKMARKS.name, null));
	}

	/**
	 * Reporting a mistake in a company, and adding a company (a name and a point on the map are
	 * required; sending asks to log in).
	 */
	@Test
	public void reportAMistakeAndAddACompany() {
		YellActivity activity = startIn(1);
		waitFor(activity, "Кофейня «Зерно»");
		open(activity, 101, "+7 (495) 123-45-01");
		click(activity, R.id.add_cmp_feedback);
		ViewGroup form = screen(activity);
		assertEquals("Кофейня «Зерно»", ((EditText) form.findViewById(R.id.company_name_field)).getHint().toString());
		((EditText) form.findViewById(R.id.user_comment_field)).setText("Open till 23:00 now");
		((EditText) form.findViewById(R.id.company_fax_field)).setText("+7 (495) 123-45-09");
		click(activity, R.id.company_feedback_send);
		waitFor(activity, "Opinions");
		assertEquals(R.id.company_view_layout, screen(activity).getId());
		JSONObject feedback = backend.getStore().rows("feedback").get(0);
		assertEquals(101, feedback.optLong("company_id"));
		assertEquals("Open till 23:00 now", feedback.optString("comment"));
		assertEquals("+7 (495) 123-45-09", feedback.optString("fax"));

		activity.onBackPressed();
		Gallery menu = (Gallery) activity.findViewById(R.id.start_menu);
		menu.setSelection(3);
		open(activity, -2, "Add category");
		form = screen(activity);
		assertEquals(R.id.add_company_layout, form.getId());
		// the form opens with the categories to choose from
		assertEquals(6, ((Spinner) form.findViewById(R.id.company_cat_spinner)).getCount());
		click(activity, R.id.add_company_send);
		assertEquals("Enter the company's name", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.company_name_field)).setText("Пекарня «Колос»");
		((EditText) form.findViewById(R.id.company_phone_field)).setText("+7 (495) 765-43-21");
		click(activity, R.id.add_company_send);
		assertEquals("Choose the address on the map", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.open_map_btn);
		MapView map = activity.getMapView();
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		click(activity, R.id.address_point_btn);
		click(activity, R.id.add_company_send);
		logIn("anna@example.com", "secret1");
		waitFor(activity, "In the city");
		JSONObject added = backend.getStore().rows("companies").get(12);
		assertEquals("Пекарня «Колос»", added.optJSONObject("name").optString("ru"));
		assertEquals(1, added.optLong("added_by"));
		assertEquals(1, added.optLong("edition_id"));
		assertEquals(55.7558, added.optJSONObject("wgs").optDouble("lat"), 0.01);
	}

	/** The check-in tab lists the places of the city; a check-in at one asks to log in (a wrong password first). */
	@Test
	public void checkInAtAPlaceOfTheCheckInTab() {
		YellActivity activity = startIn(1);
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		open(activity, 106, "Салон красоты «Локон»");
		((EditText) screen(activity).findViewById(R.id.checkin_text_field)).setText("Quick trim before work");
		click(activity, R.id.checkin_send);
		logIn("anna@example.com", "secret");
		assertEquals("Wrong e-mail or password\n", ShadowToast.getTextOfLatestToast());
		logIn("anna@example.com", "secret1");
		waitFor(activity, "Check-in\n");
		assertEquals(R.id.search_result_layout, screen(activity).getId());
		JSONObject checkin = backend.getStore().rows("checkins").get(5);
		assertEquals(106, checkin.optLong("company_id"));
		assertEquals(1, checkin.optLong("user_id"));
		assertEquals("Quick trim before work", checkin.optString("comment"));
	}

	/**
	 * A review of a company (too short a text and no score are refused), then two photos of it picked
	 * from the gallery (none is refused) and uploaded in one multipart request.
	 */
	@Test
	public void reviewACompanyThenAddPhotosOfIt() throws Exception {
		YellActivity activity = startIn(1);
		open(activity, 101, "+7 (495) 123-45-01");
		click(activity, R.id.add_review);
		ViewGroup form = screen(activity);
		assertEquals("Кофейня «Зерно»", ((TextView) form.findViewById(R.id.review_company_name)).getText().toString());
		EditText text = (EditText) form.findViewById(R.id.review_text_field);
		text.setText("ok");
		click(activity, R.id.review_send);
		assertEquals("Write the review", ShadowToast.getTextOfLatestToast());
		text.setText("Cappuccino was perfect and the cakes are fresh.");
		click(activity, R.id.review_send);
		assertEquals("Give a score", ShadowToast.getTextOfLatestToast());
		((RadioGroup) form.findViewById(R.id.review_set_score)).check(R.id.r_score_4);
		click(activity, R.id.review_send);
		logIn("anna@example.com", "secret1");
		waitFor(activity, "Opinions");
		// the company shows the new review first
		Review first = (Review) ((ListView) screen(activity).findViewById(R.id.reviews_layout)).getItemAtPosition(1);
		assertEquals("Cappuccino was perfect and the cakes are fresh.", first.text);
		assertEquals("Anna Petrova", first.user.name);
		JSONObject review = backend.getStore().rows("reviews").get(8);
		assertEquals(101, review.optLong("company_id"));
		assertEquals(1, review.optLong("user_id"));
		assertEquals(4, review.optInt("score"));

		click(activity, R.id.add_cmp_photos);
		click(activity, R.id.photos_send);
		assertEquals("Add at least one photo", ShadowToast.getTextOfLatestToast());
		pickPhoto(activity, 0x3366CC);
		pickPhoto(activity, 0xCC6633);
		assertEquals(3, ((GridView) screen(activity).findViewById(R.id.add_photo_grid)).getCount());
		click(activity, R.id.photos_send);
		waitFor(activity, "Opinions");
		// the company is loaded again, with its new photos
		assertEquals(4, ((ViewPager) screen(activity).findViewById(R.id.photo_pager)).getAdapter().getCount());
		int photos = 0;
		for (JSONObject photo : backend.getStore().rows("photos")) {
			if (photo.optLong("user_id") == 1 && photo.optLong("company_id") == 101 && photo.optLong("review_id") == 0) {
				photos++;
				assertTrue(Files.size(backend.getFilesDir().resolve(photo.optString("file"))) > 0);
			}
		}
		assertEquals(2, photos);
	}

	/** Taps the add-photo tile of the form on screen and picks a new image from the gallery. */
	private void pickPhoto(YellActivity activity, int rgb) throws IOException {
		((AdapterView<?>) shown(screen(activity), R.id.add_photo_grid)).performItemClick(null, 0, 0);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle(100);
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64 * 48; x++) {
			image.setRGB(x % 64, x / 64, rgb);
		}
		File file = File.createTempFile("IMG_", ".png");
		ImageIO.write(image, "png", file);
		Uri uri = Uri.parse("content://media/external/images/media/" + file.getName());
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		host.answerStartedActivity(activity, Activity.RESULT_OK, new Intent().setData(uri));
	}
}
