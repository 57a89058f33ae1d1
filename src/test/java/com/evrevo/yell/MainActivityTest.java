package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ViewSwitcher;

import com.evrevo.yell.fragment.StartFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		backend = new BackendServer().start(BackendServer.DEFAULT_PORT);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** A first launch through the manifest's application: intro, city dialog, then the home screen; a second launch skips both. */
	@Test
	public void firstLaunchAsksForTheCityThenShowsHome() {
		Host host = new Host();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewSwitcher intro = (ViewSwitcher) activity.findViewById(R.id.ru_yell_first_start_switcher);
		host.settle(1000);
		assertEquals(0, intro.getDisplayedChild());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		host.settle(1500);
		assertEquals(1, intro.getDisplayedChild());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getListView().performItemClick(null, 1, 0);
		host.settle(1500);

		assertEquals(2L, PrefKey.EDITION_ID.readLong(activity));
		Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.ru_yell_main_container);
		assertTrue(String.valueOf(top), top instanceof StartFragment);
		assertTrue(Host.texts(activity).contains("Add a company"));

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.settle(2500);
		assertNull(second.findViewById(R.id.ru_yell_first_start_switcher));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(second.getSupportFragmentManager().findFragmentById(R.id.ru_yell_main_container) instanceof StartFragment);
		assertEquals(2L, second.getEditionId());
	}
}
