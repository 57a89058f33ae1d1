package com.evrevo.yell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.evrevo.yell.fragment.add.AddPhotosFragment;
import com.evrevo.yell.fragment.add.AddReviewFragment;
import com.evrevo.yell.fragment.add.CheckinFragment;
import com.evrevo.yell.fragment.add.EditReviewFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.company.CompanyPhotosFragment;
import com.evrevo.yell.adapter.DrawerMenuItem;
import com.vk.sdk.VKSdk;
import com.evrevo.yell.model.push.PushType;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.common.i.Tag;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.UploadService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** Write and edit a review, add photos, check in, share what was added. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class AddContentJobsTest {

	@Rule
	public final Host.Backend backend = new Host.Backend();
	private Host host;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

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
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		MediaStoreProvider.images.clear();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host = new Host();
		Intent intent = new Intent(app, MainActivity.class);
		if (companyId > 0) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("evrevo://company/" + companyId));
		}
		controller = host.startReturning(intent);
		activity = controller.get();
		host.locate(lat, lon);
		host.login(email, password);
	}

	private String texts() {
		return Host.texts(activity);
	}

	/** The view with this id, on the top screen if it has one. */
	private View view(int id) {
		View view = host.top() != null && host.top().getView() != null ? host.top().getView().findViewById(id) : null;
		return view != null ? view : activity.findViewById(id);
	}

	private void click(int id) {
		host.until(() -> view(id) != null);
		view(id).performClick();
		host.settle(100);
	}

	/** Runs the app until a company's card is on top with its company loaded. */
	private void card() {
		host.until(() -> host.top(CompanyFragment.class).getCompanyBase() != null);
	}

	private ListView list() {
		return (ListView) host.top().getView().findViewById(R.id.ru_yell_list_view);
	}

	/** The list row of the company or review with the given id, scrolled to (the list pages as it goes); tapped if asked. */
	private View row(Class<?> type, long id, boolean tap) {
		host.until(() -> {
			list().setSelection(list().getCount() - 1);
			return Host.position(list(), type, id) >= 0;
		});
		ListView list = list();
		int position = Host.position(list, type, id);
		list.setSelection(position);
		host.settle(300);
		if (tap) {
			list.performItemClick(null, position, position);
			host.settle(100);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * The form's publish (or save) item in the action bar. The system connects a form to the upload
	 * service it binds before the service's upload is through.
	 */
	private void publish() {
		shadowOf(activity).clickMenuItem(R.id.ru_yell_abar_form_send);
		shadowOf(Looper.getMainLooper()).idle();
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

	private int count(String table) {
		return backend.getStore().rows(table).size();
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
		host.settle(100);
	}

	/** The SDK stand-in's screen that the app started answers as its header says: at once, as its account. */
	private void answerSdkScreen() throws Exception {
		host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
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

	private RecyclerView photoStrip() {
		return (RecyclerView) activity.findViewById(R.id.ru_yell_form_photo_gallery);
	}

	/** Taps the form's add-photo tile and picks the image from the gallery, or (uri null) shoots one with the camera. */
	private Uri addPhoto(Uri picked, int rgb) throws IOException {
		photoStrip().scrollToPosition(0);
		host.settle(100);
		click(R.id.ru_yell_review_add_photo_button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(picked == null ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_POSITIVE).performClick();
		host.settle(100);
		if (picked != null) {
			// the gallery lists the device's own photos
			assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(activity).peekNextStartedActivityForResult().intent.getData());
		}
		Uri made = picked != null ? picked : newImage(rgb);
		answer(Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
		return made;
	}

	/** The caption overlay that opens for a new photo: the text, then OK. */
	private void caption(String text) {
		host.until(() -> view(R.id.ru_yell_photo_description_field).isShown());
		type(R.id.ru_yell_photo_description_field, text);
		click(R.id.ru_yell_photo_description_button);
	}

	private byte[] uploaded(JSONObject photo) throws IOException {
		return Files.readAllBytes(backend.getFilesDir().resolve(photo.optString("file")));
	}

	/** Job: write a review from the company card's add button, without photos; the card lists it afterwards. */
	@Test
	public void writeReviewFromCompanyCard() throws Exception {
		start(104, 55.7401, 37.6001, "anna@example.com", "secret1");
		card();
		click(R.id.ru_yell_main_add_button);
		click(R.id.ru_yell_action_add_review);
		host.top(AddReviewFragment.class);

		type(R.id.ru_yell_review_text_field, words("Art books. ", 49));
		click(R.id.ru_yell_r_score_4);
		publish();
		assertEquals("The review must be 50 to 10000 characters long", ShadowToast.getTextOfLatestToast());
		type(R.id.ru_yell_review_text_field, words("Art books on every shelf. ", 10001));
		publish();
		assertEquals("The review must be 50 to 10000 characters long", ShadowToast.getTextOfLatestToast());
		String text = words("Art books on every shelf and a quiet reading corner. ", 120);
		type(R.id.ru_yell_review_text_field, text);
		((RadioGroup) activity.findViewById(R.id.ru_yell_review_set_score)).clearCheck();
		publish();
		assertEquals("Please rate the company", ShadowToast.getTextOfLatestToast());
		click(R.id.ru_yell_r_score_4);
		int reviews = count("reviews");
		publish();
		host.until(() -> count("reviews") != reviews && texts().contains("Your review is published"));

		JSONObject review = last("reviews");
		assertEquals(reviews + 1, count("reviews"));
		assertEquals(104, review.optLong("company_id"));
		assertEquals(1, review.optLong("user_id"));
		assertEquals(4, review.optInt("score"));
		assertEquals(text, review.optString("text"));
		assertTrue(review.optBoolean("published"));

		click(R.id.ru_yell_added_content_button);
		host.top(CompanyFragment.class);
		row(Review.class, review.optLong("id"), false);
		host.until(() -> texts().contains(text.substring(0, 40)));
	}

	/**
	 * Job: write a review with photos picked from the gallery and shot with the camera, with
	 * captions, sent through UploadService; the author's review waits for moderation.
	 */
	@Test
	public void writeReviewWithPhotos() throws Exception {
		start(0, 55.7401, 37.6001, "vera@example.com", "secret3");
		click(R.id.ru_yell_start_write_review);
		row(CompanySummary.class, 104, true);
		host.top(AddReviewFragment.class);
		type(R.id.ru_yell_review_text_field, words("Quiet corner with art books. ", 80));
		click(R.id.ru_yell_r_score_5);

		Uri shelf = addPhoto(newImage(0x3366cc), 0);
		caption("Reading corner");
		addPhoto(null, 0xcc6633);
		caption("");
		addPhoto(shelf, 0);
		host.until(() -> "This photo is already added".equals(ShadowToast.getTextOfLatestToast()));
		click(R.id.ru_yell_form_photo_full_close);
		int photos = count("photos");
		publish();
		host.until(() -> count("photos") == photos + 2 && texts().contains("Your review will be published after moderation"));

		JSONObject review = last("reviews");
		assertEquals(104, review.optLong("company_id"));
		assertFalse(review.optBoolean("published"));
		List<JSONObject> rows = backend.getStore().rows("photos");
		JSONObject first = rows.get(rows.size() - 2);
		JSONObject second = rows.get(rows.size() - 1);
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
		click(R.id.ru_yell_start_write_review);
		row(CompanySummary.class, 104, true);
		host.top(AddReviewFragment.class);
		int tiles = photoStrip().getAdapter().getItemCount();
		addPhoto(newImage(0x111111), 0);
		click(R.id.ru_yell_photo_description_skip_switch);
		click(R.id.ru_yell_form_photo_full_close);
		for (int i = 2; i <= 10; i++) {
			addPhoto(newImage(0x111111 * i), 0);
			int added = i;
			host.until(() -> photoStrip().getAdapter().getItemCount() == tiles + added);
		}
		assertFalse(texts().contains("Add a description to the photo"));
		int dialogs = ShadowDialog.getShownDialogs().size();
		photoStrip().scrollToPosition(0);
		host.settle(100);
		click(R.id.ru_yell_review_add_photo_button);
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
		host.top(EditReviewFragment.class);
		EditText field = (EditText) activity.findViewById(R.id.ru_yell_review_text_field);
		assertEquals(backend.getStore().rows("reviews").get(2).optString("text"), field.getText().toString());

		// A paid account writes at least 350 characters.
		type(R.id.ru_yell_review_text_field, words("Thin crust, wood oven. ", 349));
		publish();
		assertEquals("The review must be 350 to 10000 characters long", ShadowToast.getTextOfLatestToast());
		String text = words("Thin crust from a wood oven, friendly staff, a little loud at night. ", 400);
		type(R.id.ru_yell_review_text_field, text);
		click(R.id.ru_yell_r_score_3);
		publish();
		host.until(() -> host.top() instanceof CompanyFragment
				&& "Your review is published".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject review = backend.getStore().rows("reviews").get(2);
		assertEquals(3, review.optLong("id"));
		assertEquals(text, review.optString("text"));
		assertEquals(3, review.optInt("score"));
		row(Review.class, 3, false);
		host.until(() -> texts().contains(text.substring(0, 60)));
	}

	/**
	 * Boris, signed in with VK, is editing his review when VK drops its token, which logs him out; when the app
	 * comes back to the front, the form is hidden and "Sign-in failed" shows.
	 */
	@Test
	public void editFormLosesItsSession() throws Exception {
		host = new Host();
		controller = host.startReturning(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		activity = controller.get();
		host.openDrawerItem(DrawerMenuItem.MenuItemType.PROFILE);
		click(R.id.ru_yell_login_vk_btn);
		host.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		host.deliverStartedActivities(activity);
		host.until(() -> activity.getAccountStore().getUserId() == 2L);
		controller.newIntent(Host.pushIntent(PushType.FRIEND_CHECKIN, "ru.yell.cid", 102));
		card();
		row(Review.class, 3, false).findViewById(R.id.ru_yell_review_options).performClick();
		host.settle(300);
		host.tapPopupItem(R.id.ru_yell_action_edit_review);
		EditReviewFragment form = host.top(EditReviewFragment.class);
		VKSdk.logout();
		host.until(() -> !activity.getAccountStore().isLoggedIn());
		assertEquals(View.VISIBLE, form.getView().findViewById(R.id.ru_yell_form_switcher).getVisibility());

		controller.pause().stop();
		controller.restart().resume();
		host.until(() -> texts().contains("Sign-in failed"));
		assertEquals(View.GONE, form.getView().findViewById(R.id.ru_yell_form_switcher).getVisibility());
	}

	/**
	 * Job: add a photo as a sticker from the company's photo grid (the account may post stickers);
	 * the stand-in keeps it and the grid shows it.
	 */
	@Test
	public void addStickerPhotoShownInGrid() throws Exception {
		start(0, 55.7401, 37.6001, "anna@example.com", "secret1");
		click(R.id.ru_yell_start_nearby);
		row(CompanySummary.class, 104, true);
		card();
		click(R.id.ru_yell_photo_grid_button);
		host.top(CompanyPhotosFragment.class);
		host.until(() -> grid().getAdapter().getItemCount() > 0);
		int shown = grid().getAdapter().getItemCount();
		click(R.id.ru_yell_grid_add_photo_button);
		host.top(AddPhotosFragment.class);

		publish();
		assertEquals("Choose a photo first", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.ru_yell_sticker_line).isShown());
		click(R.id.ru_yell_sticker_switch);
		assertTrue(activity.findViewById(R.id.ru_yell_sticker_switch).isSelected());
		addPhoto(newImage(0x22aa44), 0);
		caption("Our reading club");
		photoStrip().scrollToPosition(0);
		host.settle(100);
		click(R.id.ru_yell_review_add_photo_button);
		assertEquals("Only one photo can be a sticker", ShadowToast.getTextOfLatestToast());
		int photos = count("photos");
		publish();
		host.until(() -> count("photos") != photos && texts().contains("Photos added: 1"));

		JSONObject photo = last("photos");
		assertEquals(104, photo.optLong("company_id"));
		assertEquals(1, photo.optLong("user_id"));
		assertTrue(photo.optBoolean("is_sticker"));
		assertEquals(55.7401, photo.optDouble("lat"), 1e-6);
		assertEquals("Our reading club", photo.optString("desc"));
		assertArrayEquals(Files.readAllBytes(MediaStoreProvider.images.get(0).toPath()), uploaded(photo));

		click(R.id.ru_yell_added_content_button);
		host.until(() -> !(host.top() instanceof AddPhotosFragment) && host.top().isResumed());
		activity.onBackPressed();
		card();
		click(R.id.ru_yell_photo_grid_button);
		host.top(CompanyPhotosFragment.class);
		host.until(() -> grid().getAdapter().getItemCount() == shown + 1);
	}

	/**
	 * With the form left, the upload service shows each upload's progress in the foreground,
	 * a second upload queued after the first one's result too.
	 */
	@Test
	public void uploadsOfALeftFormShowTheirProgress() throws Exception {
		start(0, 55.7401, 37.6001, "anna@example.com", "secret1");
		Context app = RuntimeEnvironment.getApplication();
		UploadService service = host.service(UploadService.class);
		// the form is left: the system unbinds the service's last client
		service.onUnbind(new Intent(app, UploadService.class));
		Uri photo = newImage(0x22aa44);
		int photos = count("photos");
		for (String id : new String[] {"first", "second"}) {
			List<Notification> shown = new CopyOnWriteArrayList<>();
			service.setListener(new UploadService.ProgressListener() {
				@Override
				public void onProgress(int uploaded, long total) {
					shown.add(shadowOf(service).isForegroundStopped() ? null
							: shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
				}

				@Override
				public void onResult(Tag result) {
				}
			});
			// the upload as the add-photos form starts it; its first progress finds the notification
			ApiRequest request = new ApiRequest(ApiMethod.ADD_PHOTOS).addLongParam("company_id", 104);
			assertTrue(activity.getAccountStore().applyAuth(request));
			app.startService(YellViewHelper.buildApiIntent(request, app, UploadService.class)
					.putExtra("com.evrevo.yell.UPLOAD.PHOTOS", new Uri[] {photo}).putExtra("com.evrevo.yell.UPLOAD.ID", id));
			host.until(() -> !shown.isEmpty() && !service.isUploadingId(id));
			assertTrue(shown.get(0) != null && shown.get(0).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
		}
		assertEquals(photos + 2, count("photos"));
	}

	private RecyclerView grid() {
		return (RecyclerView) view(R.id.ru_yell_photo_grid);
	}

	/** The side menu's check-in item, then the company picked among the places nearby. */
	private void checkInAt(long companyId) throws Exception {
		host.openDrawerItem(DrawerMenuItem.MenuItemType.ADD_CHECKIN);
		row(CompanySummary.class, companyId, true);
		host.top(CheckinFragment.class);
	}

	/** Job: check in with a comment; a closed place refuses the check-in. */
	@Test
	public void checkInWithComment() throws Exception {
		start(0, 55.7625, 37.6075, "anna@example.com", "secret1");
		int checkins = count("checkins");
		checkInAt(107);
		publish();
		host.until(() -> "This place is closed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(checkins, count("checkins"));

		activity.onBackPressed();
		row(CompanySummary.class, 101, true);
		host.top(CheckinFragment.class);
		type(R.id.ru_yell_checkin_comment_field, "Morning espresso by the window");
		publish();
		host.until(() -> count("checkins") != checkins && texts().contains("You have checked in"));
		JSONObject checkin = last("checkins");
		assertEquals(checkins + 1, count("checkins"));
		assertEquals(101, checkin.optLong("company_id"));
		assertEquals(1, checkin.optLong("user_id"));
		assertEquals("Morning espresso by the window", checkin.optString("comment"));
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
			click(id);
			answerSdkScreen();
			host.until(() -> ((CompoundButton) activity.findViewById(id)).isChecked());
		}
		type(R.id.ru_yell_checkin_comment_field, "Best flat white in town");
		publish();
		host.until(() -> texts().contains("You have checked in") && ShadowToast.showedToast("Shared on VK"));
		answerSdkScreen();
		host.until(() -> ShadowToast.showedToast("Shared on Facebook"));
		answerSdkScreen();
		host.until(() -> ShadowToast.showedToast("Shared on Odnoklassniki"));
	}
}
