/*
 * Keeps per-activity app state for MainActivity: launch counters and version tracking read by
 * loadSettings and written back by saveSettings, plus the recent-item and search/geo hint lists
 * held in memory between those two calls, and lazily computed screen and image sizes. It also
 * hosts UI helpers shared by screens: one toast at a time, the region picker dialog whose listener
 * reads ids from the activity's EditionList, the logout confirmation, and builders for company and
 * profile fragments opened through the activity's screen controller. Hint, recent and launch data
 * reach storage only when saveSettings runs. The GCM id and the raw top categories are written as
 * soon as they are set.
 */
package com.evrevo.yell;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Consumer;
import com.evrevo.common.i.Converter;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.fragment.BaseFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.profile.FriendFragment;
import com.evrevo.yell.fragment.profile.MyProfileFragment;
import com.evrevo.yell.fragment.profile.ProfileFeedFragment;
import com.evrevo.yell.model.Metro;
import com.evrevo.yell.model.MetroList;
import com.evrevo.yell.model.WorkingHours;
import com.evrevo.yell.model.company.CompanyInfo;
import com.evrevo.yell.model.company.CompanyInfoParcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Хранит настройки приложения.
 */
public class AppSettings extends ActivityPresenterBase {

	private final boolean hasCamera;

	/**
	 * The toast currently shown, so a new one can cancel it and cancelToast can tell whether a
	 * given toast is still the current one.
	 */
	private Toast toast;

	/**
	 * Total counted launches across versions; currentLaunchCount counts launches since the last
	 * detected version change.
	 */
	private int launchCount;
	private int currentLaunchCount;
	private String[] weekDays;
	private int orientation;
	/**
	 * Lazily built sizes cached for the instance lifetime; screenSize itself is handed out only as
	 * copies.
	 */
	private ImageSize screenSize, contentSize, photoPreviewSize, companyPreviewSize, squareSize;
	private Integer actionBarHeight;
	/**
	 * Null means not yet read from preferences. skipRateMe holds the negation of the stored
	 * SKIP_RATE_ME flag, and saveSettings negates it back, so the stored value survives a load and
	 * a save.
	 */
	private Boolean isTabletCache, skipRateMe, friendsRequested;
	/**
	 * Hint and recent lists are ordered oldest first, because addLimited appends new entries and
	 * trims from the front.
	 */
	private ArrayList<String> searchHints, geoHints, recentItems, recentIds, shownPopupEditions;
	private ArrayList<Metro> topCategories;
	private String gcmRegistrationId;

	AppSettings(MainActivity context) {
		super(context);
		final PackageManager packageManager = context.getPackageManager();
		// Camera support is checked once here; a null PackageManager counts as no camera.
		hasCamera = packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		orientation = context.getResources().getConfiguration().orientation;
	}

	/**
	 * Ids are kept as decimal strings so the list can be written with saveCommaList.
	 */
	private void addIdToList(long id, ArrayList<String> list, int maxSize) {
		addLimited("" + id, list, maxSize);
	}

	/**
	 * Pipes become spaces because the hint lists are stored with '|' as separator. Runs of
	 * whitespace collapse and the text is lowercased, so '  Cafe|Bar ' and 'cafe bar' count as one
	 * hint. A hint that is blank before or after cleaning is ignored, and at most 25 are kept.
	 */
	private void addNormalizedHint(String hint, ArrayList<String> list) {
		if (!CommonUtils.isBlank(hint)) {
			hint = hint.replaceAll("[|]+", " ").replaceAll("\\s+", " ").trim().toLowerCase();
			if (!CommonUtils.isBlank(hint)) {
				addLimited(hint, list, 25);
			}
		}
	}

	/**
	 * Moves or adds the value to the end, then drops the oldest entries from the front until the
	 * size fits; a maxCount of zero or less means no limit. Example with maxCount 3: [a, b, c]
	 * plus b gives [a, c, b]; adding d then gives [c, b, d].
	 */
	private void addLimited(String hint, ArrayList<String> list, int maxCount) {
		list.remove(hint); // переносим в конец списка
		list.add(hint);
		if (maxCount > 0 && list.size() > maxCount) {
			final Iterator<String> all = list.iterator();
			while (list.size() > maxCount) {
				all.next();
				all.remove();
			}
		}
	}

	/**
	 * Day names are loaded once from resources; resetWeekDays drops them so the next call reloads
	 * them.
	 */
	private String[] getWeekDays() {
		if (weekDays == null) {
			weekDays = context.getResources().getStringArray(R.array.ru_yell_week_days);
		}
		return weekDays;
	}

	private int getCurrentEditionIndex() {
		return context.getEditions().getCurrentIndex();
	}

	private void initScreenSize() {
		if (screenSize == null) {
			screenSize = CommonUtils.getScreenSize(context);
		}
	}

	/**
	 * Preselects the row of currentId when one is given, otherwise the activity's current edition.
	 * An id not in the list yields index -1, which leaves no row checked.
	 */
	public AlertDialog.Builder createRegionDialog(int titleId, Consumer<Long> callback, long currentId, boolean recordRecent) {
		int current = currentId > 0 ? context.getEditions().findIndex(currentId) : getCurrentEditionIndex();
		ArrayAdapter<String> namesAdapter = new ArrayAdapter<>(context, R.layout.ru_yell_item_option, context.getEditions().getNames());
		return new AlertDialog.Builder(context)
				.setTitle(titleId)
				.setSingleChoiceItems(namesAdapter, current, new RegionChoiceListener(context, callback, recordRecent));
	}

	/**
	 * Returns null for a missing company or an id below 1; showCompany relies on that null to open
	 * nothing.
	 */
	public CompanyFragment createCompanyFragment(CompanyInfo company) {
		CompanyFragment result = null;
		if (company != null && company.id >= 1) {
			result = new CompanyFragment();
			YellViewHelper.putFragmentParcelable(result, ExtraKey.COMPANY_INFO, new CompanyInfoParcelable(company));
		}
		return result;
	}

	/**
	 * Strips the leading ', ' that joinDays puts before the first range. A close hour of 0 is
	 * shown as 24, so 9:00 to 0:00 reads '09:00 - 24:00'.
	 */
	public String formatWorkingHours(WorkingHours value) {
		final StringBuilder result = joinDays(getWeekDays(), value.openDays);
		return String.format(Locale.getDefault(),
				"%s: %02d:%02d - %02d:%02d",
				result.substring(2),
				value.openHour,
				value.openMinute,
				value.closeHour < 1 ? 24 : value.closeHour,
				value.closeMinute
		);
	}

	/**
	 * Collapses runs of open days into ranges, each prefixed with ', '; dayNames needs at least as
	 * many entries as days. Example with names Mon..Sun and days [T,T,T,F,F,F,T]: Mon starts a run
	 * and Wed becomes its last day. Thu closes it as ', Mon-Wed'. Sun starts a new run that the
	 * code after the loop appends, giving ', Mon-Wed, Sun'. A one-day run prints just its name.
	 */
	public StringBuilder joinDays(String[] dayNames, boolean[] days) {
		final StringBuilder result = new StringBuilder();
		String start = null, last = null;
		String item;
		for (int i = 0; i < days.length; i++) {
			if (days[i]) {
				item = dayNames[i];
				if (start == null) {
					start = item;
				} else {
					last = item;
				}
			} else {
				if (start != null) {
					result.append(", ").append(start);
				}
				if (last != null) {
					result.append("-").append(last);
				}
				start = last = null;
			}
		}
		// Flushes a run that is still open at the end of the array.
		if (start != null) {
			result.append(", ").append(start);
		}
		if (last != null) {
			result.append("-").append(last);
		}
		return result;
	}

	public void resetWeekDays() {
		weekDays = null;
	}

	public final void showMessageById(int textId) {
		showMessage(context.getString(textId));
	}

	/**
	 * Id 0 makes the dialog preselect the current edition, and the pick is recorded as the
	 * activity's edition.
	 */
	public void pickRegionById(int titleId, Consumer<Long> callback) {
		showChoiceDialog(titleId, callback, 0, true);
	}

	public void addRecent(long id) {
		if (recentItems == null) {
			recentItems = new ArrayList<>();
		}
		// The newest id goes last and at most 25 ids are kept.
		addIdToList(id, recentItems, 25);
		if (recentIds != null) {
			recentIds.clear();
		}
	}

	public void pickRegion(Consumer<Long> callback, long currentId, boolean recordRecent) {
		showChoiceDialog(R.string.ru_yell_region_select, callback, currentId, recordRecent);
	}

	public void showDialog(AlertDialog.Builder dialog) {
		showDialog(dialog.create());
	}

	public void showDialog(AlertDialog dialog) {
		dialog.setOwnerActivity(context);
		dialog.show();
	}

	/**
	 * Keeps only one toast visible by cancelling the previous one first. A null argument just
	 * cancels it, and the field keeps pointing at the cancelled toast.
	 */
	public final void showToast(Toast toast) {
		if (this.toast != null) {
			this.toast.cancel();
		}
		if (toast != null) {
			this.toast = toast;
			this.toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			this.toast.show();
		}
	}

	/**
	 * Text precedence is the error's own message, then its resource id, then defaultMessageId. A
	 * null error shows nothing.
	 */
	public final void showTaskError(TaskError error, int defaultMessageId) {
		if (error != null) {
			if (CommonUtils.isBlank(error.message)) {
				showMessageById(error.messageResId != 0 ? error.messageResId : defaultMessageId);
			} else {
				showMessage(error.message);
			}
		}
	}

	/**
	 * A null or empty result leaves the current cache untouched. The raw JSON is persisted at once
	 * as a string, which getTopCategories parses back when the in-memory list is not set.
	 */
	public void cacheTopCategories(MetroList parsed) {
		if (parsed != null && !parsed.items.isEmpty()) {
			topCategories = parsed.items;
			if (!ArrayUtils.isEmpty(parsed.rawItems)) {
				PrefKey.TOP_CATEGORIES_CACHED.saveString(context, parsed.rawItems.toString()).apply();
			}
		}
	}

	@SuppressLint("ShowToast")
	public final void showMessage(String text) {
		// A null text is shown as an empty toast rather than passed on.
		showToast(Toast.makeText(context, text == null ? "" : text, Toast.LENGTH_SHORT));
	}

	public void loadPreview(String url, ViewGroup target, int placeholderResId) {
		if (photoPreviewSize == null) {
			photoPreviewSize = new ImageSize(context, R.dimen.ru_yell_preview_photo_size);
		}
		ImageLoader.load(url, target, photoPreviewSize, placeholderResId);
	}

	/**
	 * Returns true when no stored version exists or the stored one differs from the installed one.
	 * In that case currentLaunchCount restarts, and the popup, rate-me, friends and GCM fields
	 * stay unread. saveSettings then removes the SKIP_RATE_ME and SHOWN_POPUP_EDITIONS keys if
	 * those fields are still null. Lists already in memory are not replaced.
	 */
	boolean loadSettings(boolean countLaunch) {
		final SharedPreferences prefs = PrefKey.getPrefs(context);
		final int appVersion = CommonUtils.getAppVersionCode(context);
		boolean hasVersion = prefs.contains(PrefKey.APP_VERSION.toString());
		int prevVersion = 0;
		// hasVersion is assigned inside the condition, so it becomes true when only the legacy key
		// exists and that version counts as a previous install.
		if (!hasVersion && (hasVersion = prefs.contains("com.evrevo.yell.appVersion"))) {
			// версия, сохраненная под старым ключом
			prevVersion = prefs.getInt("com.evrevo.yell.appVersion", 0);
		}
		final boolean appUpdated;
		if (hasVersion) {
			// A legacy value below 1, or no legacy value, falls back to APP_VERSION, which reads 0
			// if absent.
			if (prevVersion < 1) {
				prevVersion = PrefKey.APP_VERSION.readInt(prefs);
			}
			// An unknown installed version (negative code) never counts as an update. Example:
			// stored 310 and installed 312 give appUpdated true.
			appUpdated = appVersion >= 0 && prevVersion != appVersion;
		} else {
			appUpdated = true; // приложение переустановлено либо обновлено
		}
		launchCount = PrefKey.LAUNCH_COUNT.readInt(prefs);
		// Launch counts from versions up to 300 may sit under the legacy key; it is read only
		// while the new counter is still below 1.
		if (launchCount < 1 && hasVersion && prevVersion <= 300) {
			launchCount = prefs.getInt("com.evrevo.yell.launchCount", 0);
		}
		// This editor is applied only when countLaunch is true. The apply after
		// CURRENT_LAUNCH_COUNT also commits the LAUNCH_COUNT put above, because both go through
		// this editor.
		final Editor writer = prefs.edit();
		if (countLaunch) {
			launchCount++;
			PrefKey.LAUNCH_COUNT.setInt(writer, launchCount);
		}
		if (recentItems == null) {
			recentItems = PrefKey.RECENT.readCommaList(prefs);
		}
		if (searchHints == null) {
			searchHints = PrefKey.SEARCH_HINT_LIST.readPipeList(prefs);
		}
		if (geoHints == null) {
			geoHints = PrefKey.GEO_HINT_LIST.readPipeList(prefs);
		}
		final boolean firstLaunch;
		if (appUpdated) {
			firstLaunch = true;
			currentLaunchCount = countLaunch ? 1 : 0;
			if (countLaunch) {
				PrefKey.CURRENT_LAUNCH_COUNT.setInt(writer, currentLaunchCount).apply();
			}
		} else {
			firstLaunch = false;
			currentLaunchCount = PrefKey.CURRENT_LAUNCH_COUNT.readInt(prefs);
			if (countLaunch) {
				currentLaunchCount++;
				PrefKey.CURRENT_LAUNCH_COUNT.setInt(writer, currentLaunchCount).apply();
			}
			if (shownPopupEditions == null) {
				shownPopupEditions = PrefKey.SHOWN_POPUP_EDITIONS.readCommaList(prefs);
			}
			if (skipRateMe == null) {
				skipRateMe = !PrefKey.SKIP_RATE_ME.readBoolean(prefs);
			}
			if (friendsRequested == null) {
				friendsRequested = PrefKey.FRIENDS_REQUESTED.readBoolean(prefs);
			}
			if (CommonUtils.isBlank(gcmRegistrationId)) {
				gcmRegistrationId = PrefKey.GCM_REGISTRATION_ID.readString(prefs);
			}
		}
		return firstLaunch;
	}

	protected final void showChoiceDialog(int titleId, Consumer<Long> callback, long currentId, boolean recordRecent) {
		this.showDialog(createRegionDialog(titleId, callback, currentId, recordRecent));
	}

	/**
	 * Turns a tap in the region dialog into an edition id by mapping the row index through the
	 * EditionList ids. The callback receives 0 when the activity is gone or the index is out of
	 * range.
	 */
	static class RegionChoiceListener extends ActivityPresenter implements DialogInterface.OnClickListener {

		private final Consumer<Long> callback;
		private final boolean recordRecent;

		RegionChoiceListener(MainActivity context, Consumer<Long> callback, boolean recordRecent) {
			super(context);
			this.callback = callback;
			this.recordRecent = recordRecent;
		}

		protected void selectRegion(MainActivity activity, DialogInterface dialog, int which) {
			long newId = 0;
			if (activity != null) {
				final int[] ids = activity.getEditions().getIds();
				if (which >= 0 && which < ids.length) {
					newId = ids[which];
					// Only when recordRecent is set does the pick become the activity's edition;
					// otherwise the caller just receives the id.
					if (this.recordRecent) {
						activity.setEdition(newId);
					}
				}
			}
			dialog.dismiss();
			if (this.callback != null) {
				this.callback.onResult(newId);
			}
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			// getReferent may return null once the activity is gone; selectRegion handles that
			// case.
			selectRegion(this.getReferent(), dialog, which);
			clear();
		}
	}

	/**
	 * One instance serves both logout buttons. Only the positive button calls showHome, and the
	 * dialog closes either way.
	 */
	private static class LogoutListener extends ActivityPresenter implements DialogInterface.OnClickListener {

		private LogoutListener(MainActivity activity) {
			super(activity);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			final MainActivity activity = getReferent();
			dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE && activity != null) {
				activity.showHome();
			}
			clear();
		}
	}

	public void showCompany(CompanyInfo company) {
		final CompanyFragment page = createCompanyFragment(company);
		if (page != null) {
			context.getScreenController().openFragment(page);
		}
	}

	public void showProfile(long userId) {
		final BaseFragment page = createProfileFragment(userId);
		if (page != null) {
			context.getScreenController().openFragment(page);
		}
	}

	/**
	 * A null argument cancels whatever toast is current. A specific toast is cancelled only if it
	 * is still the current one, so a stale handle cannot hide a newer toast.
	 */
	public void cancelToast(Toast toast) {
		if (this.toast != null && (toast == null || this.toast == toast)) {
			this.toast.cancel();
			this.toast = null;
		}
	}

	public void addSearchHint(String hint) {
		if (searchHints == null) {
			searchHints = new ArrayList<>();
		}
		addNormalizedHint(hint, searchHints);
	}

	public void loadCompanyPreview(String url, ViewGroup target, int placeholderResId) {
		if (companyPreviewSize == null) {
			companyPreviewSize = new ImageSize(context, R.dimen.ru_yell_preview_company_size);
		}
		ImageLoader.load(url, target, companyPreviewSize, placeholderResId);
	}

	/**
	 * Large and extra-large screen layouts count as tablets, and the answer is computed once per
	 * instance.
	 */
	public boolean isTablet() {
		if (isTabletCache == null) {
			isTabletCache = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
		return Boolean.TRUE.equals(isTabletCache);
	}

	/**
	 * The signed-in user's own id gets MyProfileFragment with no arguments, and any other id gets
	 * FriendFragment carrying USER_ID. Ids below 1 return null, which showProfile skips.
	 */
	public BaseFragment createProfileFragment(long userId) {
		ProfileFeedFragment result = null;
		if (userId >= 1) {
			if (context.getAccountStore().getUserId() == userId) {
				result = new MyProfileFragment();
			} else {
				result = new FriendFragment();
				YellViewHelper.putFragmentLong(result, ExtraKey.USER_ID, userId);
			}
		}
		return result;
	}

	public void addGeoHint(String hint) {
		if (geoHints == null) {
			geoHints = new ArrayList<>();
		}
		addNormalizedHint(hint, geoHints);
	}

	public boolean hasCamera() {
		return hasCamera;
	}

	public void confirmLogout() {
		final LogoutListener listener = new LogoutListener(context);
		this.showDialog(new AlertDialog.Builder(context)
				.setTitle(R.string.ru_yell_logout)
				.setMessage(R.string.ru_yell_sure_to_logout)
				.setNegativeButton(R.string.ru_yell_cancel, listener)
				.setPositiveButton(R.string.ru_yell_ok, listener)
		);
	}

	/**
	 * Written to preferences immediately, because saveSettings does not store this key.
	 */
	void saveGcmRegistrationId(String registrationId) {
		gcmRegistrationId = registrationId;
		PrefKey.GCM_REGISTRATION_ID.saveString(context, registrationId).apply();
	}

	public void dismissToast() {
		cancelToast(null);
	}

	/**
	 * Returns a copy so callers cannot change the held hints; returns null when none were loaded
	 * or added.
	 */
	public ArrayList<String> getSearchHints() {
		return searchHints == null ? null : new ArrayList<>(searchHints);
	}

	public ArrayList<String> getGeoHints() {
		return geoHints == null ? null : new ArrayList<>(geoHints);
	}

	public String getGcmRegistrationId() {
		return gcmRegistrationId;
	}

	/**
	 * Returns a fresh copy each time, so callers may change it without touching the cache.
	 */
	public ImageSize getScreenSize() {
		initScreenSize();
		return new ImageSize(screenSize);
	}

	public int getScreenWidth() {
		initScreenSize();
		return screenSize.width;
	}

	/**
	 * Built from a screen-size copy minus the action bar; for example, 1080x1920 with a 168 bar
	 * gives 1080x1752. Unlike getScreenSize, this method returns the cached object itself.
	 */
	public ImageSize getContentSize() {
		if (contentSize == null) {
			contentSize = getScreenSize();
			contentSize.height -= getActionBarHeight();
		}
		return contentSize;
	}

	public int getActionBarHeight() {
		if (actionBarHeight == null) {
			actionBarHeight = CommonUtils.getActionBarHeight(context);
		}
		return actionBarHeight;
	}

	public ImageSize getSquareSize() {
		if (squareSize == null) {
			squareSize = new ImageSize(getScreenSize().width);
		}
		return squareSize;
	}

	/**
	 * Never returns null, and on the first call it restores the list from the cached JSON. If the
	 * stored string is blank or fails to parse, later calls do not read preferences again for this
	 * instance.
	 */
	public List<Metro> getTopCategories() {
		if (topCategories == null) {
			topCategories = new ArrayList<>();
			final String cachedRaw = PrefKey.TOP_CATEGORIES_CACHED.readStringFromContext(context);
			if (!CommonUtils.isBlank(cachedRaw)) {
				try {
					final JSONArray rawTopCagegories = new JSONArray(cachedRaw);
					ArrayUtils.fillList(topCategories, rawTopCagegories, new Converter<JSONObject, Metro>() {
						@Override
						public Metro apply(JSONObject value) {
							return Metro.fromMetroJson(value);
						}
					});
					CommonUtils.logError(this, "Restored %d cached top categories", topCategories.size());
				} catch (JSONException e) {
					CommonUtils.logErrorWithThrowable(this, e, "Failed to parse cached top categories");
				}
			}
		}
		return topCategories;
	}

	/**
	 * A null list removes its key. The com.evrevo.yell.* keys are dropped so loadSettings falls
	 * back to them only once. An unknown app version removes APP_VERSION, so the next load reports
	 * an update.
	 */
	void saveSettings() {
		final Editor writer = PrefKey.getPrefs(context).edit();
		PrefKey.LAUNCH_COUNT.setInt(writer, launchCount);
		if (skipRateMe != null) {
			PrefKey.SKIP_RATE_ME.setBoolean(writer, !skipRateMe);
		} else {
			PrefKey.SKIP_RATE_ME.remove(writer);
		}
		final int appVersion = CommonUtils.getAppVersionCode(context);
		if (appVersion >= 0) {
			PrefKey.APP_VERSION.setInt(writer, appVersion);
		} else {
			PrefKey.APP_VERSION.remove(writer);
		}
		PrefKey.SEARCH_HINT_LIST.savePipeList(searchHints, writer);
		PrefKey.GEO_HINT_LIST.savePipeList(geoHints, writer);
		PrefKey.RECENT.saveCommaList(recentItems, writer);
		PrefKey.SHOWN_POPUP_EDITIONS.saveCommaList(shownPopupEditions, writer);
		writer.remove("com.evrevo.yell.launchCount");
		writer.remove("com.evrevo.yell.appVersion");
		writer.apply();
	}

	/**
	 * Reports at least 1, storing the raised value when the count was below 1.
	 */
	int getLaunchCount() {
		if (launchCount < 1) {
			launchCount = 1;
		}
		return launchCount;
	}
}
