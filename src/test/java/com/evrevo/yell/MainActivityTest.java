package com.evrevo.yell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;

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

	/** A first launch through the manifest's application: intro, city dialog, then the home screen. */
	@Test
	public void firstLaunchAsksForTheCityThenShowsHome() {
		Host host = new Host();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.settle(2500);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getListView().performItemClick(null, 1, 0);
		host.settle(1500);

		assertEquals(2L, PrefKey.EDITION_ID.readLong(activity));
		Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.ru_yell_main_container);
		assertTrue(String.valueOf(top), top instanceof StartFragment);
		assertTrue(Host.texts(activity).contains("Add a company"));
	}
}
