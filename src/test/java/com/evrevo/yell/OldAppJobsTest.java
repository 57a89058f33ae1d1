package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.map.CompaniesOverlay;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.EventComment;
import com.evrevo.yell.model.FeedNews;
import com.evrevo.yell.model.FeedType;
import com.evrevo.yell.model.History;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.user.Badge;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.json.JSONObject;
import org.junit.Rule;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Jobs of the older app: start, city and rating, places, search and map, companies, bookmarks and
 * additions, forums, events, news feed, login, profiles, friends and messages, each started from
 * YellActivity through the manifest against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi", shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class OldAppJobsTest {

	@Rule
	public final Host.Backend backend = new Host.Backend();
	private final Host host = new Host();
	private ActivityController<YellActivity> controller;

	/** Starts YellActivity as a new process would (the tab history is a process-wide singleton). */
	private YellActivity start() {
		try {
			Field history = History.class.getDeclaredField("instance");
			history.setAccessible(true);
			history.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		controller = Robolectric.buildActivity(YellActivity.class).setup();
		host.settle(1500);
		return controller.get();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("YellActivity", 0);
	}

	/** Starts as on a later launch in the given city (no city dialog). */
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
		host.settleUntil(() -> Host.texts(activity).contains(text), 10000);
		return Host.texts(activity);
	}

	/** Waits for the gallery of companies on screen to hold this company; returns its position. */
	private int find(YellActivity activity, long id) {
		host.until(() -> position(activity, id) >= 0);
		return position(activity, id);
	}

	private static int position(YellActivity activity, long id) {
		Gallery companies = (Gallery) shown(screen(activity), R.id.companies);
		for (int position = 0; companies != null && position < companies.getCount(); position++) {
			if (((CompanyShort) companies.getItemAtPosition(position)).id == id) {
				return position;
			}
		}
		return -1;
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
		host.settleUntil(() -> !login.isShowing() || ShadowToast.shownToastCount() != toasts, 10000);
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

	private JSONObject last(String table) {
		List<JSONObject> rows = backend.getStore().rows(table);
		return rows.get(rows.size() - 1);
	}

	/** A first start asks for the city, then shows the five tabs and the start screen of that city. */
	@Test
	public void firstStartAsksForTheCityThenShowsTheTabs() {
		// Back on the splash, before the tabs are built, is let go
		Robolectric.buildActivity(YellActivity.class).create().get().onBackPressed();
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
		host.settleUntil(() -> !ShadowToast.getTextOfLatestToast().startsWith("No"), 10000);
		assertEquals("The server answered with an error", ShadowToast.getTextOfLatestToast());

		backend.start(Host.Backend.DEFAULT_PORT);
		click(activity, R.id.btn_map_reload);
		host.settleUntil(() -> map.getOverlays().size() >= 4, 10000);
		CompaniesOverlay found = (CompaniesOverlay) map.getOverlays().get(map.getOverlays().size() - 2);
		assertEquals(1, found.size());
		assertEquals("Кофейня «Зерно»", found.getItem(0).getTitle());
	}

	/**
	 * With the server down, Categories and a forum's talks show their Reload; with the server back, Reload lists
	 * them. My talks asks to log in first; its button's login dialog lists the user's talks.
	 */
	@Test
	public void reloadAfterAFailedLoad() throws Exception {
		backend.stop();
		YellActivity activity = startIn(1);
		((Gallery) activity.findViewById(R.id.start_menu)).setSelection(0);
		host.until(() -> shown(screen(activity), R.id.btn_empty_reload) != null);
		assertTrue(Host.texts(activity).contains("No categories"));
		backend.start(Host.Backend.DEFAULT_PORT);
		click(activity, R.id.btn_empty_reload);
		assertTrue(waitFor(activity, "Рестораны и кафе").contains("Красота и здоровье"));

		tab(activity, AppTab.FORUM);
		host.until(() -> ((Gallery) shown(screen(activity), R.id.forums_menu)).getCount() > 2);
		backend.stop();
		select(activity, R.id.forums_menu, 2);
		host.until(() -> Host.texts(activity).contains("The server answered with an error"));
		backend.start(Host.Backend.DEFAULT_PORT);
		click(activity, R.id.btn_empty_reload);
		waitFor(activity, "Where to get good coffee near Tverskaya?");

		select(activity, R.id.forums_menu, 1);
		click(activity, R.id.btn_do_login);
		logIn("anna@example.com", "secret1");
		String mine = waitFor(activity, "Where to get good coffee near Tverskaya?");
		assertTrue(mine, !mine.contains("Quiet places to read"));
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
		// each opinion shows its own author's avatar
		ViewGroup opinions = (ViewGroup) ((ViewGroup) shown(screen(activity), R.id.company_opinions_block)).getChildAt(1);
		assertEquals(2, opinions.getChildCount());
		for (int i = 0; i < opinions.getChildCount(); i++) {
			assertEquals(0, ((ViewSwitcher) opinions.getChildAt(i).findViewById(R.id.opinion_avatar)).getDisplayedChild());
		}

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
		((CheckBox) form.findViewById(R.id.company_is_closed_cb)).setChecked(true);
		click(activity, R.id.company_feedback_send);
		waitFor(activity, "Opinions");
		assertEquals(R.id.company_view_layout, screen(activity).getId());
		JSONObject feedback = backend.getStore().rows("feedback").get(0);
		assertEquals(101, feedback.optLong("company_id"));
		assertEquals("Open till 23:00 now", feedback.optString("comment"));
		assertEquals("+7 (495) 123-45-09", feedback.optString("fax"));
		assertEquals("1", feedback.optString("closed"));

		activity.onBackPressed();
		Gallery menu = (Gallery) activity.findViewById(R.id.start_menu);
		menu.setSelection(3);
		open(activity, -2, "Add category");
		form = screen(activity);
		assertEquals(R.id.add_company_layout, form.getId());
		// the form opens with the categories to choose from
		assertEquals(6, ((Spinner) form.findViewById(R.id.company_cat_spinner)).getCount());
		// two categories are added, then each is removed with its cross, the first one first
		for (int rubric = 1; rubric <= 2; rubric++) {
			click(activity, R.id.add_category_btn);
			((Spinner) form.findViewById(R.id.company_cat_spinner)).setSelection(1);
			host.settle(300);
			((Spinner) form.findViewById(R.id.company_rub_spinner)).setSelection(rubric);
			click(activity, R.id.add_category_btn);
		}
		ViewGroup rubrics = (ViewGroup) form.findViewById(R.id.company_rubric_list);
		assertEquals(2, rubrics.getChildCount());
		rubrics.getChildAt(0).findViewById(R.id.cmp_rubric_rmv_icon).performClick();
		assertEquals("Рестораны", ((TextView) rubrics.getChildAt(0).findViewById(R.id.cmp_rubric_name)).getText().toString());
		rubrics.getChildAt(0).findViewById(R.id.cmp_rubric_rmv_icon).performClick();
		assertEquals(0, rubrics.getChildCount());
		click(activity, R.id.add_company_send);
		assertEquals("Enter the company's name", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.company_name_field)).setText("Пекарня «Колос»");
		((EditText) form.findViewById(R.id.company_phone_field)).setText("+7 (495) 765-43-21");
		click(activity, R.id.add_company_send);
		assertEquals("Choose the address on the map", ShadowToast.getTextOfLatestToast());
		click(activity, R.id.open_map_btn);
		MapView map = activity.getMapView();
		// the map is moved to Tverskaya street first, and the point is set there
		map.getController().setCenter(new GeoPoint(55761000, 37609000));
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
		click(activity, R.id.address_point_btn);
		// the confirmed point brings the addresses near it; the first is sent
		Spinner addresses = (Spinner) form.findViewById(R.id.company_address_spinner);
		assertTrue(host.settleUntil(() -> addresses.getCount() > 0, 5000));
		assertEquals(View.VISIBLE, addresses.getVisibility());
		click(activity, R.id.add_company_send);
		logIn("anna@example.com", "secret1");
		waitFor(activity, "In the city");
		JSONObject added = backend.getStore().rows("companies").get(12);
		assertEquals("Пекарня «Колос»", added.optJSONObject("name").optString("ru"));
		assertEquals(1, added.optLong("added_by"));
		assertEquals(1, added.optLong("edition_id"));
		assertEquals(55.761, added.optJSONObject("wgs").optDouble("lat"), 0.01);
		assertEquals(addresses.getSelectedItem().toString(), added.optJSONObject("address").optString("ru"));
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
		host.settleUntil(() -> ((GridView) screen(activity).findViewById(R.id.add_photo_grid)).getCount() == 3, 10000);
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
		host.until(() -> comments.getCount() == 4);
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
		host.until(() -> ((CompaniesOverlay) activity.getMapView().getOverlays().get(0)).size() == 4);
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
		host.until(() -> ((GridView) shown(screen(activity), R.id.user_photos_grid)).getCount() == 5);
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
		// saved: the refreshed profile replaces the form
		host.until(() -> shown(screen(activity), R.id.user_info_motto_field) == null);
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
		YellActivity next = startIn(1);
		tab(next, AppTab.PROFILE);
		assertTrue(waitFor(next, "Tea too").contains("Anna Petrova-Smith"));
		click(next, R.id.btn_logout);
		assertTrue(Host.texts(next).contains("Log in to see your profile"));
		controller.pause();
		assertEquals("", next.getPreferences(0).getString(AppState.USER_PASSWORD.name, null));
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
		host.until(() -> "Wrong e-mail or password\n".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(login.isShowing());

		((EditText) login.findViewById(R.id.user_email_field)).setText("nina@example.com");
		send.performClick();
		View offer = login.findViewById(R.id.suggest_register_layer);
		host.until(offer::isShown);
		assertEquals("There is no user with the e-mail nina@example.com. Do you want to register?",
				((TextView) login.findViewById(R.id.suggest_register_label)).getText().toString());
		login.findViewById(R.id.btn_register_no).performClick();
		assertFalse(offer.isShown());
		assertEquals(3, backend.getStore().rows("users").size());
		send.performClick();
		host.until(offer::isShown);
		login.findViewById(R.id.btn_register_yes).performClick();
		host.until(() -> !login.isShowing() && backend.getStore().rows("users").size() == 4);
		JSONObject nina = last("users");
		assertEquals("nina@example.com", nina.optString("email"));
		String profile = waitFor(activity, nina.optString("name"));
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
		host.until(() -> ((ListView) shown(screen(activity), R.id.friends_list)).getCount() == 1);
		tapItem(activity, R.id.friends_list, 0);
		String boris = waitFor(activity, "The best cinnamon buns on Nevsky Avenue.");
		assertTrue(boris, boris.contains("Boris Ivanov\nPetersburg by foot") && boris.contains("Unfollow"));
		select(activity, R.id.profile_menu, 1);
		host.until(() -> ((GridView) shown(screen(activity), R.id.user_photos_grid)).getCount() == 5);
		click(activity, R.id.btn_follow);
		host.until(() -> "Boris Ivanov is not followed by you any more".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(backend.getStore().follows(1, 2));

		click(activity, R.id.btn_add_message);
		assertTrue(Host.texts(activity).contains("Boris Ivanov"));
		click(activity, R.id.message_send);
		assertEquals("Enter the message", ShadowToast.getTextOfLatestToast());
		((EditText) shown(screen(activity), R.id.message_text_field)).setText("Coming to Napoli on Friday?");
		click(activity, R.id.message_send);
		// sent, the app shows my profile, with my reviews
		assertTrue(waitFor(activity, "Coffee first").contains("Anna Petrova"));
		waitFor(activity, "Great flat white and quiet tables by the window.");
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
		host.until(() -> "See you at seven.".equals(last("messages").optString("text")));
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
		host.until(() -> "Login failed".equals(ShadowToast.getTextOfLatestToast()));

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
