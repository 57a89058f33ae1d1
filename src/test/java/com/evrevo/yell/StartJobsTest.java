package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evrevo.common.image.ImageLoader;
import com.evrevo.yell.fragment.ActionModeFragment;
import com.evrevo.yell.fragment.GuideListFragment;
import com.evrevo.yell.fragment.NearbyFragment;
import com.evrevo.yell.fragment.NotificationsFragment;
import com.evrevo.yell.fragment.SearchFragment;
import com.evrevo.yell.fragment.SearchResultsFragment;
import com.evrevo.yell.fragment.StartFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.login.LoginFragment;
import com.evrevo.yell.model.NamedEntity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** First launch, home screen, side menu, city choice, category browsing and deep links, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Rule
	public final Host.Backend backend = new Host.Backend();
	private Host host;

	@Before
	public void startHost() {
		host = new Host();
	}

	/** The names of the companies (or other named items) that the screen's list holds. */
	private static String listed(Fragment fragment) {
		ListView list = (ListView) fragment.getView().findViewById(R.id.ru_yell_list_view);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof NamedEntity) {
				names.append(((NamedEntity) list.getAdapter().getItem(i)).name).append('\n');
			}
		}
		return names.toString();
	}

	/** Taps a button of the screen, then comes back with Back. */
	private void tapAndBack(MainActivity activity, View button, Class<?> opens) {
		button.performClick();
		host.top(opens);
		activity.onBackPressed();
		host.top(StartFragment.class);
	}

	/** A first launch through the manifest's application: intro, city dialog, then the home screen; a second launch skips both. */
	@Test
	public void firstLaunchAsksForTheCityThenShowsHome() {
		MainActivity activity = host.start(null).get();
		ViewSwitcher intro = (ViewSwitcher) activity.findViewById(R.id.ru_yell_first_start_switcher);
		host.settle(1000);
		assertEquals(0, intro.getDisplayedChild());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		host.until(() -> intro.getDisplayedChild() == 1 && ShadowDialog.getLatestDialog().isShowing());
		pickCity(1);

		assertEquals(2L, PrefKey.EDITION_ID.readLong(activity));
		host.top(StartFragment.class);
		host.until(() -> Host.texts(activity).contains("Add a company"));

		MainActivity second = host.start(null).get();
		host.until(() -> host.top() instanceof StartFragment && Host.texts(second).contains("Food"));
		assertNull(second.findViewById(R.id.ru_yell_first_start_switcher));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(2L, second.getEditionId());
	}

	/** A first launch whose city dialog is cancelled (Back): the first city is taken and home shows. */
	@Test
	public void firstLaunchWithoutAChoiceTakesTheFirstCity() {
		MainActivity activity = host.start(null).get();
		host.until(() -> ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().cancel();
		host.top(StartFragment.class);
		assertEquals(1L, activity.getEditionId());
	}

	/** Home: the top categories in the device's language with their icons, the bell's badge, every button. */
	@Test
	public void homeShowsTopCategoriesAndItsButtonsOpenTheirScreens() {
		MainActivity activity = host.startReturning(null).get();
		host.until(() -> Host.texts(activity).contains("Food"));
		View grid = activity.findViewById(R.id.ru_yell_start_recycler_view);
		String texts = Host.texts(activity);
		assertTrue(texts, texts.contains("Food\nShops\nBeauty\nand health\nLeisure\nCars\nAdd a company"));
		ImageView icon = ImageLoader.findImageView((ViewGroup) Host.find(grid, "Food").getParent());
		host.until(() -> icon.getDrawable() != null);
		host.until(() -> "1".equals(Host.text(activity.getWindow().getDecorView(), R.id.ru_yell_action_bar_notification_label)));

		tapAndBack(activity, activity.findViewById(R.id.ru_yell_start_nearby), NearbyFragment.class);
		tapAndBack(activity, activity.findViewById(R.id.ru_yell_start_add_photo), ActionModeFragment.class);
		tapAndBack(activity, activity.findViewById(R.id.ru_yell_start_write_review), ActionModeFragment.class);
		tapAndBack(activity, (View) activity.findViewById(R.id.ru_yell_action_bar_notification_label).getParent(),
				NotificationsFragment.class);
		activity.findViewById(R.id.ru_yell_start_add_company).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(activity.getString(R.string.ru_yell_add_company_url), web.getDataString());

		// Browse a category: the tile lists that category's companies in the city.
		((View) Host.find(grid, "Food").getParent()).performClick();
		host.until(() -> !listed(host.top(SearchResultsFragment.class)).isEmpty());
		assertEquals("Napoli Pizzeria\nZerno Coffee House\nTbilisi City Restaurant\n", listed(host.top()));
		activity.onBackPressed();
		host.top(StartFragment.class);

		// The search form's city button picks the city of this search only.
		activity.findViewById(R.id.ru_yell_start_top_search).performClick();
		host.top(SearchFragment.class);
		TextView city = (TextView) activity.findViewById(R.id.ru_yell_search_edition_button);
		assertEquals("Moscow", city.getText().toString());
		city.performClick();
		pickCity(1);
		assertEquals("Saint Petersburg", city.getText().toString());
		assertEquals(1L, activity.getEditionId());
		EditText what = (EditText) activity.findViewById(R.id.ru_yell_search_text_field);
		what.setText("cafe");
		what.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.until(() -> !listed(host.top(SearchResultsFragment.class)).isEmpty());
		String found = listed(host.top());
		assertTrue(found, found.contains("White Nights Cafe") && !found.contains("Zerno Coffee House"));
	}

	/** Offline: with nothing cached an error and Retry; the categories once loaded are kept for the next offline start. */
	@Test
	public void homeShowsCachedCategoriesOffline() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		MainActivity offline = host.startReturning(null).get();
		host.until(() -> Host.texts(offline).contains("Retry"));
		String texts = Host.texts(offline);
		assertTrue(texts, texts.contains("No internet connection\nRetry") && !texts.contains("Food"));

		shadowOf(network).setActiveNetworkInfo(online);
		offline.findViewById(R.id.ru_yell_retry_button).performClick();
		host.until(() -> Host.texts(offline).contains("Food\nShops"));

		shadowOf(network).setActiveNetworkInfo(null);
		MainActivity activity = host.startReturning(null).get();
		host.until(() -> Host.texts(activity).contains("Food\nShops\nBeauty\nand health\nLeisure\nCars"));
		ListView menu = (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
		assertEquals("Restaurants and cafes\nShops\nBeauty and health\nLeisure\nSee all\n", rows(menu, 11));
	}

	/** Deep links open that company's card: Up goes home, Back finishes; a link without an id is a plain start. */
	@Test
	public void deepLinksOpenTheCompanyCard() {
		MainActivity activity = host.startReturning(new Intent(Intent.ACTION_VIEW, Uri.parse("evrevo://company/101"))).get();
		host.top(CompanyFragment.class);
		host.until(() -> Host.find(activity.getWindow().getDecorView(), "Zerno Coffee House") != null);
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		host.top(StartFragment.class);

		MainActivity napoli = host.startReturning(new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://127.0.0.1:18080/moscow/com/napoli-pizzeria_102/"))).get();
		host.until(() -> Host.find(napoli.getWindow().getDecorView(), "Napoli Pizzeria") != null);
		napoli.onBackPressed();
		assertTrue(napoli.isFinishing());

		MainActivity plain = host.startReturning(new Intent(Intent.ACTION_VIEW, Uri.parse("evrevo://company/napoli"))).get();
		host.until(() -> Host.texts(plain).contains("Food"));
		assertTrue(String.valueOf(host.top()), host.top() instanceof StartFragment);
	}

	/** Answers the city dialog that is showing with the city at the given position. */
	private void pickCity(int position) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getListView().performItemClick(null, position, 0);
		host.until(() -> !dialog.isShowing());
	}

	/** Side menu: each row opens what its code opens; the categories, "see all"; the city row tells the screen. */
	@Test
	public void sideMenuRowsOpenTheirScreens() {
		MainActivity activity = host.startReturning(null).get();
		host.until(() -> Host.texts(activity).contains("Food"));
		ListView menu = (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
		Class<?>[] opens = {ActionModeFragment.class, ActionModeFragment.class, ActionModeFragment.class,
				NearbyFragment.class, GuideListFragment.class, LoginFragment.class, NotificationsFragment.class};
		for (int row = 0; row < opens.length; row++) {
			activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
			menu.performItemClick(null, row, 0);
			host.top(opens[row]);
			activity.onBackPressed();
			host.top(StartFragment.class);
		}

		// Popular categories: four and "see all", which shows every one; a category lists its companies.
		assertEquals("Restaurants and cafes\nShops\nBeauty and health\nLeisure\nSee all\n", rows(menu, 11));
		menu.setSelection(15);
		host.until(() -> Host.find(menu, "See all") != null);
		Host.find(menu, "See all").performClick();
		assertEquals("Restaurants and cafes\nShops\nBeauty and health\nLeisure\nCars\n", rows(menu, 11));
		menu.performItemClick(null, 12, 0);
		host.until(() -> !listed(host.top()).isEmpty());
		assertEquals("Stranitsa Bookshop\nFresh Day Grocery\n", listed(host.top()));
		activity.onBackPressed();
		host.top(StartFragment.class);

		// Add company opens the site's form; Contact us asks for an e-mail app, or says there is none.
		menu.performItemClick(null, 8, 0);
		assertEquals(activity.getString(R.string.ru_yell_add_company_url),
				shadowOf(activity).getNextStartedActivity().getDataString());
		menu.performItemClick(null, 9, 0);
		assertEquals(activity.getString(R.string.ru_yell_cant_send_email), ShadowToast.getTextOfLatestToast());
		Intent mail = new Intent(Intent.ACTION_SEND).setType("message/rfc822");
		ResolveInfo mailApp = new ResolveInfo();
		mailApp.activityInfo = new ActivityInfo();
		mailApp.activityInfo.packageName = "mail.app";
		mailApp.activityInfo.name = "mail.app.Compose";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
		menu.performItemClick(null, 9, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.ru_yell_mobile_app_email_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));

		// The city row: the guides on screen follow the new city.
		menu.performItemClick(null, 4, 0);
		host.until(() -> Host.find(activity.getWindow().getDecorView(), "A coffee walk around Tverskaya") != null);
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		menu.performItemClick(null, 7, 0);
		pickCity(1);
		menu.setSelection(0);
		host.until(() -> Host.find(activity.getWindow().getDecorView(), "A day on Nevsky") != null);
		assertEquals(2L, activity.getEditionId());
		host.until(() -> Host.find(menu, "Saint Petersburg") != null);
	}

	/** The titles of the menu's rows from the given one on. */
	private static String rows(ListView menu, int from) {
		StringBuilder titles = new StringBuilder();
		for (int i = from; i < menu.getAdapter().getCount(); i++) {
			titles.append(((NamedEntity) menu.getAdapter().getItem(i)).name).append('\n');
		}
		return titles.toString();
	}
}
