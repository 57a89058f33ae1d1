package com.evrevo.yell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.fragment.add.AddPhotosFragment;
import com.evrevo.yell.fragment.add.AddReviewFragment;
import com.evrevo.yell.fragment.add.CheckinFragment;
import com.evrevo.yell.fragment.add.EditReviewFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.company.CompanyPhotosFragment;
import com.evrevo.yell.adapter.MenuItem2;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.model.user.NewUser;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.RequestListener;
import com.evrevo.yell.remote.UserAuthRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import backend.BackendServer;

/** Write and edit a review, add photos, check in, share what was added (issue 10). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AddContentJobsTest {

	private BackendServer backend;
	private Host host;
	private ActivityController<MainActivity> controller;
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
	 * Plays the device's media store: the image files this run made, newest first, as the camera
	 * leaves them (a row with the file's path; a shot is inserted first).
	 */
	public static class MediaStoreProvider extends ContentProvider {
		static final List<File> images = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.ImageColumns.ORIENTATION});
			for (int i = images.size() - 1; i >= 0; i--) {
				cursor.addRow(new Object[] {images.get(i).getPath(), i, 0});
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, images.size() + 1);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Starts the app as a returning Moscow user would (on a company's deep link when companyId is
	 * above 0), with the device at the given place, and logs the user in as the login screen does.
	 */
	private void start(long companyId, double lat, double lon, String email, String password) {
		Context app = RuntimeEnvironment.getApplication();
		PrefKey.SKIP_INTRO.saveBoolean(app, true).apply();
		PrefKey.EDITION_ID.saveLong(app, 1).apply();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MediaStoreProvider.images.clear();
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host = new Host();
		Intent intent = new Intent(app, MainActivity.class);
		if (companyId > 0) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("evrevo://company/" + companyId));
		}
		controller = Robolectric.buildActivity(MainActivity.class, intent);
		activity = controller.setup().get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setAccuracy(1500);
		here.setTime(System.currentTimeMillis());
		location.simulateLocation(here);
		host.settle(2500);
		ApiRequest request = new ApiRequest(ApiMethod.USER_AUTH).addIntParam("type", 0)
				.addParam("identity", email).addParam("credential", password);
		new UserAuthRequest(new RequestListener() {
			@Override
			public void onError2(TaskError error) {
				throw new AssertionError(error);
			}

			@Override
			public void onSuccess3(Object user) {
				activity.getAccountStore().login((NewUser) user, null);
			}

			@Override
			public Context getHostContext() {
				return activity;
			}
		}, request).execute2();
		host.settle(2000);
		assertTrue(activity.getAccountStore().isLoggedIn());
	}

	private Fragment top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.ru_yell_main_container);
	}

	private String texts() {
		return Host.texts(activity);
	}

	private void click(int id, long settle) {
		activity.findViewById(id).performClick();
		host.settle(settle);
	}

	/** Taps a list row: the company or review with the given id. */
	private View row(Class<?> type, long id, boolean tap) throws Exception {
		ListView list = (ListView) top().getView().findViewById(R.id.ru_yell_list_view);
		list.setSelection(list.getCount() - 1);
		host.settle(1500);
		for (int position = 0; position < list.getCount(); position++) {
			Object item = list.getItemAtPosition(position);
			if (type.isInstance(item) && type.getField("id").getLong(item) == id) {
				list.setSelection(position);
				host.settle(300);
				if (tap) {
					list.performItemClick(null, position, position);
					host.settle(2000);
				}
				return list.getChildAt(position - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + id + " in\n" + texts());
	}

	/**
	 * The form's publish (or save) item in the action bar. The system connects a form to the upload
	 * service it binds before the service's upload is through.
	 */
	private void publish(long settle) {
		shadowOf(activity).clickMenuItem(R.id.ru_yell_abar_form_send);
		shadowOf(Looper.getMainLooper()).idle();
		host.settle(settle);
	}

	private void type(int fieldId, String text) {
		((EditText) activity.findViewById(fieldId)).setText(text);
	}

	private static String words(String s, int length) {
		StringBuilder b = new StringBuilder();
		while (b.length() < length) {
			b.append(s);
		}
		return b.substring(0, length);
	}

	private JSONObject last(String table) {
		List<JSONObject> rows = backend.getStore().rows(table);
		return rows.get(rows.size() - 1);
	}

	/**
	 * The user answers the screen the app started for a result (gallery, camera, an SDK's screen):
	 * the app stops, gets the result on its restart, then resumes.
	 */
	private void answer(int resultCode, Intent data) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		controller.pause().stop().restart();
		shadowOf(activity).receiveResult(request, resultCode, data);
		controller.resume();
		host.settle(1200);
	}

	/** The SDK stand-in's screen that the app started answers as its header says: at once, as its account. */
	private void answerSdkScreen() throws Exception {
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		Activity screen = Robolectric.buildActivity(Class.forName(request.getComponent().getClassName())
				.asSubclass(Activity.class), request).create().get();
		answer(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** A new image file on the device, shown by the gallery under a content URI. */
	private Uri newImage(int rgb) throws IOException {
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		File file = File.createTempFile("IMG_", ".png");
		ImageIO.write(image, "png", file);
		MediaStoreProvider.images.add(file);
		Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStoreProvider.images.size());
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
		return uri;
	}

	/** Taps the form's add-photo tile and picks the image from the gallery, or (uri null) shoots one with the camera. */
	private Uri addPhoto(Uri picked, int rgb) throws IOException {
		((RecyclerView) activity.findViewById(R.id.ru_yell_form_photo_gallery)).scrollToPosition(0);
		host.settle(100);
		activity.findViewById(R.id.ru_yell_review_add_photo_button).performClick();
		host.settle(100);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(picked == null ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(100);
		Uri made = picked != null ? picked : newImage(rgb);
		answer(Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
		return made;
	}

	/** The caption overlay that opens for a new photo: the text, then OK. */
	private void caption(String text) {
		type(R.id.ru_yell_photo_description_field, text);
		click(R.id.ru_yell_photo_description_button, 300);
	}

	private byte[] uploaded(JSONObject photo) throws IOException {
		return Files.readAllBytes(backend.getFilesDir().resolve(photo.optString("file")));
	}

	/** Job: write a review from the company card's add button, without photos; the card lists it afterwards. */
	@Test
	public void writeReviewFromCompanyCard() throws Exception {
		start(104, 55.7401, 37.6001, "anna@example.com", "secret1");
		click(R.id.ru_yell_main_add_button, 800);
		click(R.id.ru_yell_action_add_review, 1500);
		assertTrue(String.valueOf(top()), top() instanceof AddReviewFragment);

		type(R.id.ru_yell_review_text_field, words("Art books. ", 49));
		click(R.id.ru_yell_r_score_4, 0);
		publish(0);
		assertEquals("The review must be 50 to 10000 characters long", ShadowToast.getTextOfLatestToast());
		type(R.id.ru_yell_review_text_field, words("Art books on every shelf. ", 10001));
		publish(0);
		assertEquals("The review must be 50 to 10000 characters long", ShadowToast.getTextOfLatestToast());
		String text = words("Art books on every shelf and a quiet reading corner. ", 120);
		type(R.id.ru_yell_review_text_field, text);
		((RadioGroup) activity.findViewById(R.id.ru_yell_review_set_score)).clearCheck();
		publish(0);
		assertEquals("Please rate the company", ShadowToast.getTextOfLatestToast());
		click(R.id.ru_yell_r_score_4, 0);
		int reviews = backend.getStore().rows("reviews").size();
		publish(2500);

		JSONObject review = last("reviews");
		assertEquals(reviews + 1, backend.getStore().rows("reviews").size());
		assertEquals(104, review.optLong("company_id"));
		assertEquals(1, review.optLong("user_id"));
		assertEquals(4, review.optInt("score"));
		assertEquals(text, review.optString("text"));
		assertTrue(review.optBoolean("published"));
		assertTrue(texts(), texts().contains("Your review is published"));

		click(R.id.ru_yell_added_content_button, 2500);
		assertTrue(String.valueOf(top()), top() instanceof CompanyFragment);
		row(Review.class, review.optLong("id"), false);
		assertTrue(texts(), texts().contains(text.substring(0, 40)));
	}

	/**
	 * Job: write a review with photos picked from the gallery and shot with the camera, with
	 * captions, sent through UploadService; the author's review waits for moderation.
	 */
	@Test
	public void writeReviewWithPhotos() throws Exception {
		start(0, 55.7401, 37.6001, "vera@example.com", "secret3");
		click(R.id.ru_yell_start_write_review, 2500);
		row(CompanySummary.class, 104, true);
		assertTrue(String.valueOf(top()), top() instanceof AddReviewFragment);
		type(R.id.ru_yell_review_text_field, words("Quiet corner with art books. ", 80));
		click(R.id.ru_yell_r_score_5, 0);

		Uri shelf = addPhoto(newImage(0x3366cc), 0);
		caption("Reading corner");
		addPhoto(null, 0xcc6633);
		caption("");
		addPhoto(shelf, 0);
		assertEquals("This photo is already added", ShadowToast.getTextOfLatestToast());
		click(R.id.ru_yell_form_photo_full_close, 300);
		publish(4000);

		JSONObject review = last("reviews");
		assertEquals(104, review.optLong("company_id"));
		assertFalse(review.optBoolean("published"));
		assertTrue(texts(), texts().contains("Your review will be published after moderation"));
		List<JSONObject> photos = backend.getStore().rows("photos");
		JSONObject first = photos.get(photos.size() - 2);
		JSONObject second = photos.get(photos.size() - 1);
		assertEquals(review.optLong("id"), first.optLong("review_id"));
		assertEquals(review.optLong("id"), second.optLong("review_id"));
		assertEquals("Reading corner", first.optString("desc"));
		assertEquals("", second.optString("desc").trim());
		assertArrayEquals(Files.readAllBytes(MediaStoreProvider.images.get(0).toPath()), uploaded(first));
		assertArrayEquals(Files.readAllBytes(MediaStoreProvider.images.get(1).toPath()), uploaded(second));
	}

	/** Rule: up to 10 photos; the add tile refuses the eleventh. Captions can be skipped for good. */
	@Test
	public void reviewTakesAtMostTenPhotos() throws Exception {
		start(0, 55.7401, 37.6001, "vera@example.com", "secret3");
		click(R.id.ru_yell_start_write_review, 2500);
		row(CompanySummary.class, 104, true);
		addPhoto(newImage(0x111111), 0);
		click(R.id.ru_yell_photo_description_skip_switch, 0);
		click(R.id.ru_yell_form_photo_full_close, 300);
		for (int i = 2; i <= 10; i++) {
			addPhoto(newImage(0x111111 * i), 0);
		}
		assertFalse(texts().contains("Add a description to the photo"));
		int dialogs = ShadowDialog.getShownDialogs().size();
		((RecyclerView) activity.findViewById(R.id.ru_yell_form_photo_gallery)).scrollToPosition(0);
		host.settle(100);
		click(R.id.ru_yell_review_add_photo_button, 100);
		assertEquals("Too many photos", ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	/** Job: edit my review from the edit item of its row on the company card; text and score change. */
	@Test
	public void editMyReview() throws Exception {
		start(102, 55.7401, 37.6001, "boris@example.com", "secret2");
		row(Review.class, 3, false).findViewById(R.id.ru_yell_review_options).performClick();
		host.settle(300);
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(R.id.ru_yell_action_edit_review, ((MenuItem) menu.getItemAtPosition(0)).getItemId());
		menu.performItemClick(null, 0, 0);
		host.settle(1500);
		assertTrue(String.valueOf(top()), top() instanceof EditReviewFragment);
		EditText field = (EditText) activity.findViewById(R.id.ru_yell_review_text_field);
		assertEquals(backend.getStore().rows("reviews").get(2).optString("text"), field.getText().toString());

		// A paid account writes at least 350 characters.
		type(R.id.ru_yell_review_text_field, words("Thin crust, wood oven. ", 349));
		publish(0);
		assertEquals("The review must be 350 to 10000 characters long", ShadowToast.getTextOfLatestToast());
		String text = words("Thin crust from a wood oven, friendly staff, a little loud at night. ", 400);
		type(R.id.ru_yell_review_text_field, text);
		click(R.id.ru_yell_r_score_3, 0);
		publish(2500);

		JSONObject review = backend.getStore().rows("reviews").get(2);
		assertEquals(3, review.optLong("id"));
		assertEquals(text, review.optString("text"));
		assertEquals(3, review.optInt("score"));
		assertTrue(String.valueOf(top()), top() instanceof CompanyFragment);
		assertEquals("Your review is published", ShadowToast.getTextOfLatestToast());
		row(Review.class, 3, false);
		assertTrue(texts(), texts().contains(text.substring(0, 60)));
	}

	/**
	 * Job: add a photo as a sticker from the company's photo grid (the account may post stickers);
	 * the stand-in keeps it and the grid shows it.
	 */
	@Test
	public void addStickerPhotoShownInGrid() throws Exception {
		start(0, 55.7401, 37.6001, "anna@example.com", "secret1");
		click(R.id.ru_yell_start_nearby, 2500);
		row(CompanySummary.class, 104, true);
		click(R.id.ru_yell_photo_grid_button, 2500);
		assertTrue(String.valueOf(top()), top() instanceof CompanyPhotosFragment);
		int shown = ((RecyclerView) activity.findViewById(R.id.ru_yell_photo_grid)).getAdapter().getItemCount();
		click(R.id.ru_yell_grid_add_photo_button, 1500);
		assertTrue(String.valueOf(top()), top() instanceof AddPhotosFragment);

		publish(0);
		assertEquals("Choose a photo first", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.ru_yell_sticker_line).isShown());
		click(R.id.ru_yell_sticker_switch, 0);
		assertTrue(activity.findViewById(R.id.ru_yell_sticker_switch).isSelected());
		addPhoto(newImage(0x22aa44), 0);
		caption("Our reading club");
		((RecyclerView) activity.findViewById(R.id.ru_yell_form_photo_gallery)).scrollToPosition(0);
		host.settle(100);
		click(R.id.ru_yell_review_add_photo_button, 100);
		assertEquals("Only one photo can be a sticker", ShadowToast.getTextOfLatestToast());
		publish(4000);

		JSONObject photo = last("photos");
		assertEquals(104, photo.optLong("company_id"));
		assertEquals(1, photo.optLong("user_id"));
		assertTrue(photo.optBoolean("is_sticker"));
		assertEquals(55.7401, photo.optDouble("lat"), 1e-6);
		assertEquals("Our reading club", photo.optString("desc"));
		assertArrayEquals(Files.readAllBytes(MediaStoreProvider.images.get(0).toPath()), uploaded(photo));
		assertTrue(texts(), texts().contains("Photos added: 1"));

		click(R.id.ru_yell_added_content_button, 1500);
		activity.onBackPressed();
		host.settle(1500);
		click(R.id.ru_yell_photo_grid_button, 2500);
		assertEquals(shown + 1, ((RecyclerView) activity.findViewById(R.id.ru_yell_photo_grid)).getAdapter().getItemCount());
	}

	/** The side menu's check-in item, then the company picked among the places nearby. */
	private void checkInAt(long companyId) throws Exception {
		ListView menu = (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
		for (int i = 0; i < menu.getCount(); i++) {
			Object item = menu.getItemAtPosition(i);
			if (item instanceof MenuItem2 && ((MenuItem2) item).type2 == MenuItem2.MenuItemType.ADD_CHECKIN) {
				menu.performItemClick(null, i, i);
			}
		}
		host.settle(2500);
		row(CompanySummary.class, companyId, true);
		assertTrue(String.valueOf(top()), top() instanceof CheckinFragment);
	}

	/** Job: check in with a comment; a closed place refuses the check-in. */
	@Test
	public void checkInWithComment() throws Exception {
		start(0, 55.7625, 37.6075, "anna@example.com", "secret1");
		int checkins = backend.getStore().rows("checkins").size();
		checkInAt(107);
		publish(2000);
		assertEquals("This place is closed", ShadowToast.getTextOfLatestToast());
		assertEquals(checkins, backend.getStore().rows("checkins").size());

		activity.onBackPressed();
		host.settle(1000);
		row(CompanySummary.class, 101, true);
		type(R.id.ru_yell_checkin_comment_field, "Morning espresso by the window");
		publish(2000);
		JSONObject checkin = last("checkins");
		assertEquals(checkins + 1, backend.getStore().rows("checkins").size());
		assertEquals(101, checkin.optLong("company_id"));
		assertEquals(1, checkin.optLong("user_id"));
		assertEquals("Morning espresso by the window", checkin.optString("comment"));
		assertTrue(texts(), texts().contains("You have checked in"));
	}

	/**
	 * Job: share what was just added from the result panel. The VK, Facebook and OK switches sign in
	 * first (each SDK's screen answers), then the check-in is posted to all three in turn.
	 */
	@Test
	public void shareCheckInToVkFacebookOk() throws Exception {
		start(0, 55.7625, 37.6075, "anna@example.com", "secret1");
		checkInAt(101);
		for (int id : new int[] {R.id.ru_yell_vk_share_switch, R.id.ru_yell_facebook_share_switch,
				R.id.ru_yell_okru_share_switch}) {
			click(id, 300);
			answerSdkScreen();
			assertTrue(((CompoundButton) activity.findViewById(id)).isChecked());
		}
		type(R.id.ru_yell_checkin_comment_field, "Best flat white in town");
		publish(2000);
		assertTrue(texts(), texts().contains("You have checked in"));
		assertTrue(ShadowToast.showedToast("Shared on VK"));
		answerSdkScreen();
		assertTrue(ShadowToast.showedToast("Shared on Facebook"));
		answerSdkScreen();
		assertTrue(ShadowToast.showedToast("Shared on Odnoklassniki"));
	}
}
