package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Issue 7: home screen, side menu, city choice, category browsing and deep links, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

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

	/** Starts MainActivity as a returning user of Moscow would (intro seen, city chosen). */
	private MainActivity start(Intent intent) {
		PrefKey.SKIP_INTRO.saveBoolean(RuntimeEnvironment.getApplication(), true).apply();
		PrefKey.EDITION_ID.saveLong(RuntimeEnvironment.getApplication(), 1).apply();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		host.settle(3000);
		return activity;
	}

	private static Fragment top(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.ru_yell_main_container);
	}

	/** The view under the given one, shown in it, whose text is the given one. */
	private static TextView find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View child = ((ViewGroup) view).getChildAt(i);
			TextView found = child.getVisibility() == View.VISIBLE ? find(child, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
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
		host.settle(1500);
		assertTrue(String.valueOf(top(activity)), opens.isInstance(top(activity)));
		activity.onBackPressed();
		host.settle(1000);
		assertTrue(String.valueOf(top(activity)), top(activity) instanceof StartFragment);
	}

	/** Home: the top categories in the device's language with their icons, the bell's badge, every button. */
	@Test
	public void homeShowsTopCategoriesAndItsButtonsOpenTheirScreens() {
		MainActivity activity = start(null);
		View grid = activity.findViewById(R.id.ru_yell_start_recycler_view);
		String texts = Host.texts(activity);
		assertTrue(texts, texts.contains("Food\nShops\nBeauty\nand health\nLeisure\nCars\nAdd a company"));
		ImageView icon = ImageLoader.findImageView((ViewGroup) find(grid, "Food").getParent());
		assertNotNull(icon.getDrawable());
		assertEquals("1", ((TextView) activity.findViewById(R.id.ru_yell_action_bar_notification_label)).getText().toString());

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
		((View) find(grid, "Food").getParent()).performClick();
		host.settle(2500);
		assertTrue(String.valueOf(top(activity)), top(activity) instanceof SearchResultsFragment);
		assertEquals("Napoli Pizzeria\nZerno Coffee House\nTbilisi City Restaurant\n", listed(top(activity)));
		activity.onBackPressed();
		host.settle(1000);

		// The search form's city button picks the city of this search only.
		activity.findViewById(R.id.ru_yell_start_top_search).performClick();
		host.settle(1500);
		assertTrue(String.valueOf(top(activity)), top(activity) instanceof SearchFragment);
		TextView city = (TextView) activity.findViewById(R.id.ru_yell_search_edition_button);
		assertEquals("Moscow", city.getText().toString());
		city.performClick();
		pickCity(1);
		assertEquals("Saint Petersburg", city.getText().toString());
		assertEquals(1L, activity.getEditionId());
		EditText what = (EditText) activity.findViewById(R.id.ru_yell_search_text_field);
		what.setText("cafe");
		what.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.settle(2500);
		String found = listed(top(activity));
		assertTrue(found, found.contains("White Nights Cafe") && !found.contains("Zerno Coffee House"));
	}

	/** Offline: with nothing cached an error and Retry; the categories once loaded are kept for the next offline start. */
	@Test
	public void homeShowsCachedCategoriesOffline() {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		MainActivity activity = start(null);
		String texts = Host.texts(activity);
		assertTrue(texts, texts.contains("No internet connection\nRetry") && !texts.contains("Food"));

		shadowOf(network).setActiveNetworkInfo(online);
		activity.findViewById(R.id.ru_yell_retry_button).performClick();
		host.settle(2000);
		assertTrue(Host.texts(activity).contains("Food\nShops"));

		shadowOf(network).setActiveNetworkInfo(null);
		activity = start(null);
		texts = Host.texts(activity);
		assertTrue(texts, texts.contains("Food\nShops\nBeauty\nand health\nLeisure\nCars"));
		ListView menu = (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
		assertEquals("Restaurants and cafes\nShops\nBeauty and health\nLeisure\nSee all\n", rows(menu, 11));
	}

	/** A first launch whose city dialog is cancelled (Back): the first city is taken and home shows. */
	@Test
	public void firstLaunchWithoutAChoiceTakesTheFirstCity() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.settle(2500);
		ShadowDialog.getLatestDialog().cancel();
		host.settle(1500);
		assertEquals(1L, activity.getEditionId());
		assertTrue(String.valueOf(top(activity)), top(activity) instanceof StartFragment);
	}

	/** Deep links open that company's card: Up goes home, Back finishes; a link without an id is a plain start. */
	@Test
	public void deepLinksOpenTheCompanyCard() {
		MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("evrevo://company/101")));
		assertTrue(String.valueOf(top(activity)), top(activity) instanceof CompanyFragment);
		assertNotNull(find(activity.getWindow().getDecorView(), "Zerno Coffee House"));
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		host.settle(1500);
		assertTrue(String.valueOf(top(activity)), top(activity) instanceof StartFragment);

		activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/moscow/com/napoli-pizzeria_102/")));
		assertNotNull(find(activity.getWindow().getDecorView(), "Napoli Pizzeria"));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("evrevo://company/napoli")));
		assertTrue(String.valueOf(top(activity)), top(activity) instanceof StartFragment);
	}

	/** Answers the city dialog that is showing with the city at the given position. */
	private void pickCity(int position) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getListView().performItemClick(null, position, 0);
		host.settle(1500);
		assertFalse(dialog.isShowing());
	}

	/** Side menu: each row opens what its code opens; the categories, "see all"; the city row tells the screen. */
	@Test
	public void sideMenuRowsOpenTheirScreens() {
		MainActivity activity = start(null);
		ListView menu = (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
		Class<?>[] opens = {ActionModeFragment.class, ActionModeFragment.class, ActionModeFragment.class,
				NearbyFragment.class, GuideListFragment.class, LoginFragment.class, NotificationsFragment.class};
		for (int row = 0; row < opens.length; row++) {
			activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
			menu.performItemClick(null, row, 0);
			host.settle(1500);
			assertTrue(row + ": " + top(activity), opens[row].isInstance(top(activity)));
			activity.onBackPressed();
			host.settle(1000);
		}

		// Popular categories: four and "see all", which shows every one; a category lists its companies.
		assertEquals("Restaurants and cafes\nShops\nBeauty and health\nLeisure\nSee all\n", rows(menu, 11));
		menu.setSelection(15);
		host.settle(500);
		find(menu, "See all").performClick();
		assertEquals("Restaurants and cafes\nShops\nBeauty and health\nLeisure\nCars\n", rows(menu, 11));
		menu.performItemClick(null, 12, 0);
		host.settle(2500);
		assertEquals("Stranitsa Bookshop\nFresh Day Grocery\n", listed(top(activity)));
		activity.onBackPressed();
		host.settle(1000);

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
		host.settle(2000);
		assertNotNull(find(activity.getWindow().getDecorView(), "A coffee walk around Tverskaya"));
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		menu.performItemClick(null, 7, 0);
		pickCity(1);
		menu.setSelection(0);
		host.settle(1500);
		assertEquals(2L, activity.getEditionId());
		assertNotNull(find(menu, "Saint Petersburg"));
		assertNotNull(find(activity.getWindow().getDecorView(), "A day on Nevsky"));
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
