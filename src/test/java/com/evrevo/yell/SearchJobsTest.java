/*
 * Robolectric tests that drive MainActivity through search, results with their map and cards,
 * nearby companies, a company's route map and picking a company for an action. Each test calls
 * start() first, which builds a fresh Host and waits for the home screen; the helpers use host and
 * activity, so they only work after that. Screens are checked through shown(), the visible texts
 * of the activity, polled with host.until and given time with host.settle. Companies come from the
 * backend rule's store, and addCompany inserts copies of company 101 that a later request can
 * find.
 */
package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.yell.adapter.CompanyAdPagerAdapter;
import com.evrevo.yell.adapter.DrawerMenuItem;
import com.evrevo.yell.fragment.ActionModeFragment;
import com.evrevo.yell.fragment.MapHost;
import com.evrevo.yell.fragment.NearbyFragment;
import com.evrevo.yell.fragment.SearchFragment;
import com.evrevo.yell.fragment.SearchResultsFragment;
import com.evrevo.yell.fragment.StartFragment;
import com.evrevo.yell.fragment.add.AddPhotosFragment;
import com.evrevo.yell.fragment.add.AddReviewFragment;
import com.evrevo.yell.fragment.add.CheckinFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.company.MapFragment;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.company.CompanyInfo;
import com.evrevo.yell.model.company.CompanySummary;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Search, results with the map, nearby, the company map with directions and picking a company for
 * an action, each started from MainActivity against the backend stand-in (a Moscow user; the
 * location, when there is one, is what the host's LocationManager reports).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class SearchJobsTest {

	/**
	 * As a JUnit rule it wraps each test; tests insert companies into its store, and one test
	 * stops it and starts it again to fake a failing server.
	 */
	@Rule
	public final Host.Backend backend = new Host.Backend();
	/**
	 * Both fields are set by start(); every helper dereferences host, so a test that skips start()
	 * fails on null.
	 */
	private Host host;
	private MainActivity activity;

	/**
	 * Search: hints for what and where, a metro pick, submit (the search goes through the app's request
	 * classes against the stand-in), recent queries, the city button, a company hint.
	 */
	@Test
	public void searchWithHints() {
		start();
		click(R.id.ru_yell_start_top_search);
		EditText what = field(R.id.ru_yell_search_text_field);
		// Submits while the what field is still empty; the next line expects the form to stay on
		// top.
		submit(what);
		assertTrue("an empty search stays on the form", host.top() instanceof SearchFragment);

		what.setText("cafe");
		// Typing into the what field brings hints; the wait ends once the categories header is on
		// screen.
		host.until(() -> shown().contains("Categories:"));
		EditText where = field(R.id.ru_yell_search_geo_field);
		where.requestFocus();
		where.setText("kit");
		// With the where field focused, "kit" brings metro station hints instead of categories.
		host.until(() -> shown().contains("Nearest metro stations:"));
		pickHint("Kitay-gorod");
		// Picking a metro hint writes its name into the geo label, which the results title then
		// repeats.
		assertEquals("Kitay-gorod", ((TextView) activity.findViewById(R.id.ru_yell_search_geo_label)).getText().toString());
		submit(what);

		host.until(() -> host.top() instanceof SearchResultsFragment && shown().contains("2 companies found"));
		assertTrue(shown(), shown().contains("Search: cafe near Kitay-gorod metro"));
		assertTrue(shown().contains("Napoli Pizzeria") && shown().contains("Tbilisi City Restaurant"));
		// The results screen takes the form's place in the fragment manager rather than stacking
		// above it.
		assertTrue("the results replace the form", activity.getSupportFragmentManager().getFragments().stream()
				.noneMatch(fragment -> fragment instanceof SearchFragment));

		// Tapping the results' query line reopens the form, which now lists the last search and
		// keeps its text.
		Host.find(activity.getWindow().getDecorView(), "What are you looking for?").performClick();
		host.until(() -> host.top() instanceof SearchFragment && shown().contains("Recent searches:"));
		what = field(R.id.ru_yell_search_text_field);
		assertEquals("cafe", what.getText().toString());
		// The edition button opens a list dialog; row 1 is the city the next assertion expects.
		click(R.id.ru_yell_search_edition_button);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		host.settle(300);
		assertEquals("Saint Petersburg", ((TextView) activity.findViewById(R.id.ru_yell_search_edition_button)).getText().toString());
		// The text must differ from the current "cafe" for the field to change; the test then
		// waits for a company hint to appear.
		what.setText("cafe ");
		host.until(() -> shown().contains("White Nights Cafe"));
		pickHint("White Nights Cafe");
		// A company hint opens the company screen; the id is read once the fragment has its loaded
		// base record.
		host.until(() -> host.top() instanceof CompanyFragment && ((CompanyFragment) host.top()).getCompanyBase() != null);
		assertEquals(108L, ((CompanyFragment) host.top()).getCompanyBase().id);
	}

	/**
	 * Results: 45 canteens (three in one spot) page 20 and then up to the cap of 40; the map's clustered
	 * markers, the card pager and the list follow each other; "search this area" sends the map's bounds.
	 */
	@Test
	public void resultsPageAndFollowTheMap() throws Exception {
		// Ids 300 to 344. Companies 0 to 2 share the spot 55.7, 37.5 and company 9 stands alone at
		// 55.6, 37.7. The rest climb north in steps of 0.004, with five longitudes: company 3 sits
		// at 55.712, 37.58 and company 44 at 55.876, 37.59.
		for (int i = 0; i < 45; i++) {
			if (i < 3 || i == 9) {
				addCompany(300 + i, "Canteen " + i, i < 3 ? 55.7 : 55.6, i < 3 ? 37.5 : 37.7);
			} else {
				addCompany(300 + i, "Canteen " + i, 55.70 + i * 0.004, 37.55 + (i % 5) * 0.01);
			}
		}
		start();
		search("canteen");
		Fragment results = host.top();
		ListView list = (ListView) results.getView().findViewById(R.id.ru_yell_list_view);
		ViewPager pager = (ViewPager) results.getView().findViewById(R.id.ru_yell_result_pager);
		assertEquals("no filter groups, so the button sorts", "Sort", text(R.id.ru_yell_filter_list_button));
		// The first page brings 20 of the 45 companies.
		assertEquals(20, pager.getAdapter().getCount());

		// Scrolling to the last row asks for the next page; the wait ends at 40 cards.
		list.setSelection(list.getCount() - 1);
		host.until(() -> pager.getAdapter().getCount() == 40);
		// Scrolling to the end again loads nothing past the cap of 40; the list instead offers to
		// refine, showing 40 of 45.
		list.setSelection(list.getCount() - 1);
		host.settle(500);
		assertTrue(shown(), shown().contains(activity.getString(R.string.ru_yell_refine_search_format, 40, 45)));
		GoogleMap map = map(results);
		// 40 loaded companies, with three merged into one marker, give 40 − 2 = 38.
		host.until(() -> markers(map).size() == 38); // the three in one spot share a cluster marker

		// Selecting a list row or a pager page moves the camera onto that card's company.
		list.setSelection(0);
		CompanyAdPagerAdapter cards = (CompanyAdPagerAdapter) pager.getAdapter();
		host.until(() -> cards.getCompanyAt(0).getLatLng().equals(map.getCameraPosition().target));
		pager.setCurrentItem(6);
		host.until(() -> cards.getCompanyAt(6).getLatLng().equals(map.getCameraPosition().target));
		// A tap on card 9's position, a marker of its own, sets the pager to 9.
		tapMap(results, cards.getCompanyAt(9).getLatLng());
		assertEquals(9, pager.getCurrentItem());
		// A tap on the shared spot lands on one of the three there, so any page below 3 passes.
		tapMap(results, new LatLng(55.7, 37.5));
		assertTrue(pager.getCurrentItem() < 3);

		// This box, 55.69 to 55.71 and 37.49 to 37.51, holds only companies 0 to 2: company 3 is
		// at latitude 55.712 and company 9 at 55.6.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(55.69, 37.49), new LatLng(55.71, 37.51)), 600, 600, 0));
		host.settle(300);
		results.getView().findViewById(R.id.ru_yell_result_map_reload).performClick();
		host.until(() -> shown().contains("3 companies found"));
		// The trailing newline pins the exact name, since "Canteen 2" alone would also match
		// Canteen 20 to 29.
		assertTrue(shown().contains("Canteen 2\n") && !shown().contains("Canteen 3"));
	}

	/** Results of a home category: filter by a feature, reset, then switch to a sibling category. */
	@Test
	public void resultsFilterAndSwitchCategory() {
		start();
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.ru_yell_start_recycler_view);
		// The second tile of the home grid is a category; its results are the three companies
		// below.
		grid.getChildAt(1).performClick();
		host.until(() -> host.top() instanceof SearchResultsFragment && shown().contains("3 companies found"));
		Fragment results = host.top();
		// Category results have filter groups, so the button says "Filter" where the plain search
		// showed "Sort".
		assertEquals("Filter", text(R.id.ru_yell_filter_list_button));

		click(R.id.ru_yell_filter_list_button);
		assertEquals(View.VISIBLE, results.getView().findViewById(R.id.ru_yell_filter_overlay).getVisibility());
		ListView drawer = (ListView) results.getView().findViewById(R.id.ru_yell_filter_drawer);
		// Finds the drawer position of the "Italian" feature by name.
		int italian = 0;
		while (!"Italian".equals(((NamedEntity) drawer.getItemAtPosition(italian)).name)) {
			italian++;
		}
		drawer.performItemClick(drawer.getAdapter().getView(italian, null, drawer), italian, italian);
		click(R.id.ru_yell_filter_apply_button);
		host.until(() -> shown().contains("1 company found"));
		assertTrue(shown().contains("Napoli Pizzeria"));
		click(R.id.ru_yell_filter_list_button);
		// Reset clears the feature and brings all three companies back.
		click(R.id.ru_yell_filter_reset_button);
		host.until(() -> shown().contains("3 companies found"));

		click(R.id.ru_yell_result_category_select);
		// The category dialog is shown only once the categories have loaded, so the test polls for
		// it.
		host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shown(), shown().contains("Restaurants and cafes\nCafes\nRestaurants\nPizzerias"));
		assertEquals("the map spinner goes once the categories are in", View.GONE,
				results.getView().findViewById(R.id.ru_yell_map_load_overlay).getVisibility());
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 0);
		// Row 3 of the dialog is Pizzerias, which holds one company.
		host.until(() -> shown().contains("1 company found"));
		// The selector's first child shows the category now chosen.
		assertEquals("Pizzerias", ((TextView) ((android.view.ViewGroup) results.getView()
				.findViewById(R.id.ru_yell_result_category_select)).getChildAt(0)).getText().toString());
	}

	/** Results near the host's location sorted by distance; a search that finds nothing; a server that is down, then back. */
	@Test
	public void resultsSortEmptyAndRetry() throws Exception {
		// Canteens must be in the store before the search runs.
		addCanteens();
		start();
		// From 55.75, 37.55, one degree of latitude is about 111 km: Canteen 3 at 55.751 is 111 m
		// away, 2 is 222 m, 4 is 445 m, 1 is 556 m and 0 is 890 m.
		host.locate(55.75, 37.55);
		search("canteen");
		// Before sorting, Canteen 0 comes ahead of Canteen 3, so the default order is not by
		// distance.
		assertTrue(shown(), shown().indexOf("Canteen 0") < shown().indexOf("Canteen 3"));
		// The menu is built only to get a real item; the results fragment is the listener and is
		// called directly.
		PopupMenu menu = new PopupMenu(activity, activity.findViewById(R.id.ru_yell_filter_list_button));
		menu.inflate(R.menu.ru_yell_sort_result);
		((PopupMenu.OnMenuItemClickListener) host.top()).onMenuItemClick(menu.getMenu().findItem(R.id.ru_yell_sort_result_by_distance));
		// Sorted by distance, the nearest, Canteen 3, is numbered first.
		host.until(() -> shown().indexOf("1. Canteen 3") >= 0);
		assertTrue(shown().indexOf("Canteen 3") < shown().indexOf("Canteen 2")
				&& shown().indexOf("Canteen 2") < shown().indexOf("Canteen 4"));

		// A query no company matches gives an empty result with its own message.
		search("qwxyz");
		host.until(() -> shown().contains("Search: qwxyz"));
		assertTrue(shown().contains("Nothing found"));

		// With the server stopped, search() ends on the "Retry" text instead of results.
		backend.stop();
		search("canteen");
		host.until(() -> shown().contains("The request failed\nRetry"));
		// After the restart the canteens are inserted again, so the retry button reloads them in
		// the default order.
		backend.start(Host.Backend.DEFAULT_PORT);
		addCanteens();
		click(R.id.ru_yell_load_error_button);
		host.until(() -> shown().contains("1. Canteen 0"));
	}

	/** Five canteens due north of the user, 111 to 890 m away. */
	private void addCanteens() throws Exception {
		// Ids 300 to 304, with latitudes from 55.742 to 55.754 in steps of 0.003 on longitude
		// 37.55.
		for (int i = 0; i < 5; i++) {
			addCompany(300 + i, "Canteen " + i, 55.742 + i * 0.003, 37.55);
		}
	}

	/**
	 * Nearby, first with no location known (an error with a retry), then around the location the host
	 * reports; a company from the list on the full map with a route from there.
	 */
	@Test
	public void nearbyAndDirections() {
		start();
		click(R.id.ru_yell_start_nearby);
		// No location is known yet, so nearby shows an error with a retry button.
		host.until(() -> host.top() instanceof NearbyFragment && shown().contains("Your location is unknown"));
		// Once the host reports a location, the retry loads the three nearby companies.
		host.locate(55.7625, 37.607);
		click(R.id.ru_yell_load_error_button);
		host.until(() -> shown().contains("3 companies found"));
		String list = shown();
		// Nearby is ordered by distance; the first row carries its rating, review count and 158 m.
		assertTrue(list, list.indexOf("Zerno Coffee House\n4.5\n2 reviews\n158 m") < list.indexOf("Zdorovye Pharmacy")
				&& list.indexOf("Zdorovye Pharmacy") < list.indexOf("Lokon Hair Salon"));
		assertEquals(3, markers(map(host.top())).size());

		Fragment nearby = host.top();
		// Moving the camera to a box around 59.93, 30.33 and reloading the area replaces the
		// Moscow companies.
		map(nearby).moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(59.92, 30.32),
				new LatLng(59.95, 30.35)), 600, 600, 0));
		host.settle(300);
		nearby.getView().findViewById(R.id.ru_yell_result_map_reload).performClick();
		host.until(() -> shown().contains("Neva Restaurant") && !shown().contains("Zerno Coffee House"));
		// Leaving and reopening nearby searches around the user's location again.
		activity.onBackPressed();
		click(R.id.ru_yell_start_nearby);
		host.until(() -> host.top() instanceof NearbyFragment && shown().contains("3 companies found"));

		ListView companies = (ListView) host.top().getView().findViewById(R.id.ru_yell_list_view);
		// Position 4 counts every row the list adapter holds, not only company rows.
		companies.performItemClick(null, 4, 0);
		host.until(() -> host.top() instanceof CompanyFragment && shown().contains("Route"));
		click(R.id.ru_yell_company_directions);
		// (?s) lets .* run across lines; the route summary must be a line of its own like "640 m,
		// 8 min".
		host.until(() -> host.top() instanceof MapFragment && shown().matches("(?s).*\\n\\d+ m, \\d+ min\\n.*"));
		GoogleMap map = map(host.top());
		LatLng middle = map.getCameraPosition().target;
		// The user is at 55.7625, 37.607; a camera fitted to the route sits strictly inside the
		// box it spans.
		assertTrue("the camera fits the route", middle.latitude > 55.7625 && middle.latitude < 55.7672
				&& middle.longitude > 37.6 && middle.longitude < 37.607);
		assertEquals(1, markers(map).size());
	}

	/** Home "Write a review", then the drawer's "Check in" and "Add photos": nearby companies, a tap opens the form for one. */
	@Test
	public void pickCompanyForAction() {
		start();
		// The action screens list companies near this location, so it is set before the first one
		// opens.
		host.locate(55.7625, 37.607);
		click(R.id.ru_yell_start_write_review);
		assertEquals(101L, pickFirstCompany(AddReviewFragment.class));
		host.openDrawerItem(DrawerMenuItem.MenuItemType.ADD_CHECKIN);
		assertEquals(101L, pickFirstCompany(CheckinFragment.class));
		host.openDrawerItem(DrawerMenuItem.MenuItemType.ADD_PHOTO);
		assertEquals(101L, pickFirstCompany(AddPhotosFragment.class));
	}

	// ---- helpers

	/** Starts MainActivity for a returning user of Moscow, as its host would. */
	private void start() {
		// A new Host for each start, so no screen state carries over from an earlier start.
		host = new Host();
		// A finger works the screen, so the window is in touch mode.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		activity = host.startReturning(null).get();
		// The home screen is ready once its "Add a company" entry is shown.
		host.until(() -> host.top() instanceof StartFragment && shown().contains("Add a company"));
	}

	private void addCompany(long id, String name, double lat, double lon) throws Exception {
		// Parsing the text of company 101 gives an independent copy, so the edits below leave the
		// stored 101 as it is.
		JSONObject company = new JSONObject(backend.getStore().find("companies", 101).toString());
		// The name goes in under both "ru" and "en", so the shown name is the same in either
		// language.
		company.put("id", id).put("name", new JSONObject().put("ru", name).put("en", name));
		company.put("customfield_values", new JSONArray());
		// Placing the company at the given coordinates drives every map, distance and area
		// assertion.
		company.put("wgs", new JSONObject().put("lat", lat).put("lon", lon));
		backend.getStore().insert("companies", company);
	}

	/** Opens the search form from the toolbar or home field and submits the text. */
	private void search(String text) {
		activity.getScreenController().openSearch(false);
		host.until(() -> host.top() instanceof SearchFragment && host.top().isResumed());
		EditText what = field(R.id.ru_yell_search_text_field);
		what.setText(text);
		submit(what);
		// && binds tighter than ||: either results with the query and a ready card pager, or a
		// failed request showing "Retry".
		host.until(() -> host.top() instanceof SearchResultsFragment && shown().contains("Search: " + text)
				&& ((ViewPager) activity.findViewById(R.id.ru_yell_result_pager)).getAdapter() != null
				|| shown().contains("Retry"));
		host.settle(500);
	}

	private void submit(EditText field) {
		// Acts as the keyboard's search key, the same path a user's submit takes.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.settle(300);
	}

	private void pickHint(String name) {
		ListView hints = (ListView) activity.findViewById(R.id.ru_yell_search_hint_list);
		// Only NamedEntity rows can match; other rows are skipped.
		for (int i = 0; i < hints.getCount(); i++) {
			Object item = hints.getItemAtPosition(i);
			if (item instanceof NamedEntity && name.equals(((NamedEntity) item).name)) {
				hints.performItemClick(null, i, 0);
				host.settle(300);
				return;
			}
		}
		// On no match, the message carries the screen text to show which hints were there.
		throw new AssertionError(name + " is not among the hints: " + shown());
	}

	/** Waits for the nearby list of an action, taps its first company and returns the id the form got. */
	private long pickFirstCompany(Class<? extends Fragment> form) {
		// Each action mode opens a nearby list, which waits for the host's location.
		host.until(() -> host.top() instanceof ActionModeFragment && shown().contains("3 companies found"));
		ListView list = (ListView) host.top().getView().findViewById(R.id.ru_yell_list_view);
		int first = 0;
		// Skips rows that are not companies to reach the first company row.
		while (!(list.getItemAtPosition(first) instanceof CompanySummary)) {
			first++;
		}
		list.performItemClick(null, first, 0);
		host.until(() -> form.isInstance(host.top()) && host.top().isResumed());
		assertTrue(shown(), shown().contains("Zerno Coffee House"));
		// The id the form was opened with, read from the CompanyInfo in its arguments.
		return ((CompanyInfo) host.top().getArguments().getParcelable(ExtraKey.COMPANY_INFO.toString())).id;
	}

	/** The map the fragment's map stand-in hands to its callbacks. */
	private GoogleMap map(Fragment fragment) {
		// A one-element array lets the lambda hand the map back, since a lambda cannot assign a
		// local.
		final GoogleMap[] map = new GoogleMap[1];
		mapFragment(fragment).getMapAsync(ready -> map[0] = ready);
		// getMapAsync may call back later, so the test waits for the callback.
		host.until(() -> map[0] != null);
		return map[0];
	}

	private SupportMapFragment mapFragment(Fragment fragment) {
		// Fragments that expose their map are asked directly; the others are searched for a child
		// map fragment.
		if (fragment instanceof MapHost) {
			return ((MapHost) fragment).getMap();
		}
		for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
			if (child instanceof SupportMapFragment) {
				return (SupportMapFragment) child;
			}
		}
		throw new AssertionError("no map in " + fragment);
	}

	/** The markers the stand-in map holds (it draws none, so they are read from it). */
	private static List<?> markers(GoogleMap map) {
		try {
			// Reads the private "markers" list by reflection, since GoogleMap offers no public way
			// to list its markers.
			java.lang.reflect.Field markers = GoogleMap.class.getDeclaredField("markers");
			markers.setAccessible(true);
			return (List<?>) markers.get(map);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A finger's tap on the map view at a point. */
	private void tapMap(Fragment fragment, LatLng at) {
		// The projection turns the position into a pixel on the map view.
		Point point = map(fragment).getProjection().toScreenLocation(at);
		View view = mapFragment(fragment).getView();
		long time = SystemClock.uptimeMillis();
		// Down and up at the same pixel, 60 ms apart, make a tap rather than a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, point.x, point.y, 0));
		host.settle(400);
	}

	private String shown() {
		// The visible texts joined by newlines, which lets assertions match across rows.
		return Host.texts(activity);
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private String text(int id) {
		return Host.text(host.top().getView(), id);
	}

	private void click(int id) {
		// The top fragment's view is searched first so that the same id on a screen below is not
		// clicked; otherwise the whole activity is searched.
		View view = host.top() != null && host.top().getView() != null ? host.top().getView().findViewById(id) : null;
		(view != null ? view : activity.findViewById(id)).performClick();
		// Gives the click's handlers and transitions time to run before the next step.
		host.settle(300);
	}
}
