/*
 * Shows and edits the signed-in user's settings (name, avatar, home region and push notification
 * switches) in one list, and saves the changes. loadUser runs a UserInfoRequest; onRequestSuccess
 * turns the returned UserProfile into userBundle with userToBundle and calls showUser to fill the
 * views. A picked avatar goes through a SizeTask, and onSize opens a crop overlay if the image is
 * large enough; its OK button runs a ThumbnailTask whose file becomes avatarPath. On submit,
 * submitChanges either closes the screen with no request when nothing changed, or sends a
 * UserInfoSaveRequest whose UserProfileItem result closes the screen. userBundle is the shared
 * state: while it is null, avatar picking and the send menu are off, and errors are shown as load
 * errors rather than save errors.
 */
package com.evrevo.yell.fragment.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.i.Consumer;
import com.evrevo.common.i.Tag;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.image.SizeTask;
import com.evrevo.common.image.ThumbnailTask;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.contract.ActivityResultListener;
import com.evrevo.yell.contract.LoadingView;
import com.evrevo.yell.fragment.FormFragment;
import com.evrevo.yell.fragment.PhotoPickerHelper;
import com.evrevo.yell.model.push.PushType;
import com.evrevo.yell.model.user.NotificationActive;
import com.evrevo.yell.model.user.UserProfile;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.RequestListener;
import com.evrevo.yell.remote.UserInfoRequest;
import com.evrevo.yell.remote.UserInfoSaveRequest;
import com.evrevo.yell.view.CropSquareFrameView;
import com.evrevo.yell.view.ObservableImageView;
import com.evrevo.yell.view.ViewMeasureListener;

import java.util.ArrayList;
import java.util.Iterator;

public class SettingsFragment extends FormFragment implements AdapterView.OnItemClickListener, SizeTask.SizeCallback, ThumbnailTask.ThumbnailCallback,
        ActivityResultListener, LoadingView, RequestListener, ViewMeasureListener {

    /**
     * Size limit given to ThumbnailTask for the cropped avatar.
     */
    private static final ImageSize MAX_AVATAR_SIZE = new ImageSize(400);

    /**
     * These keys serve two bundles: in userBundle they hold the server's values, and in the saved
     * instance state they hold the user's unsaved edits.
     */
    private static final String USER_INFO_KEY = SettingsFragment.class.getName() + "_user_info";
    private static final String USER_NAME_KEY = SettingsFragment.class.getName() + "_user_name";
    private static final String AVATAR_KEY = SettingsFragment.class.getName() + "_avatar";
    private static final String NOTIFICATIONS_KEY = SettingsFragment.class.getName() + "_notifications";

    /**
     * Static, so every instance of this fragment shares this one object. It is the single list row
     * for all nearby push types (null type), and showUser resets it to false before each rebuild.
     */
    private static final NotificationActive nearbyNotification = new NotificationActive((PushType) null, false);

    /**
     * Restored edits (name and notification list) built in onRestoreCustomState; showUser applies
     * them once and then sets this to null.
     */
    private Bundle savedState;
    private UserInfoRequest loadTask;
    private ListView listView;
    private ViewGroup avatarView, errorContainer, cropImageContainer;
    private ObservableImageView cropImageView;
    private EditText nameField;
    private TextView nameErrorView, loadErrorView, retryButton, regionView, avatarButton;
    private View cropView, cropOkButton;
    private CropSquareFrameView cropFrame;
    private PhotoPickerHelper avatarPicker;
    /**
     * Measures the picked photo; its onSize callback decides whether the crop overlay opens.
     */
    private SizeTask uploadTask;
    private ThumbnailTask cropTask;
    /**
     * Local file of the picked or cropped avatar; when blank, getLocalAvatarPath falls back to the
     * picker's photo path.
     */
    private String avatarPath;
    private ImageSize avatarSize;
    /**
     * Server snapshot of the profile made by userToBundle; null means not loaded yet, and most
     * flows check this first.
     */
    private Bundle userBundle;

    /**
     * Stores the given profile, converted by userToBundle, in the fragment arguments under
     * USER_INFO_KEY.
     */
    public static SettingsFragment newInstance(final UserProfile user) {
        final SettingsFragment fragment = new SettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putBundle(USER_INFO_KEY, userToBundle(user));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Writes only non-blank name and avatar URL, a positive edition id and a non-empty
     * notification list, stored as type codes. Missing keys read back as null or 0. For example,
     * with profileEditionId 0 no key is written, so submitChanges compares the region against 0
     * and any positive region counts as a change.
     */
    private static Bundle userToBundle(final UserProfile user) {
        Bundle result = new Bundle();
        if (!CommonUtils.isBlank(user.name)) result.putString(USER_NAME_KEY, user.name);
        final String avatarUrl = user.getAvatarUrl();
        if (!CommonUtils.isBlank(avatarUrl)) result.putString(AVATAR_KEY, avatarUrl);
        if (user.profileEditionId > 0) result.putLong(ExtraKey.EDITION_ID.toString(), user.profileEditionId);
        if (!CommonUtils.isEmptyCollection(user.notifications)) {
            ArrayList<Integer> types = new ArrayList<Integer>();
            for (PushType type : user.notifications) types.add(type.typeCode);
            result.putIntegerArrayList(NOTIFICATIONS_KEY, types);
        }
        return result;
    }

    /**
     * When isActivelyShown is false, the load stops and the adapter and userBundle are dropped, so
     * the next activation reloads. When shown with loggedIn false, which only onLoggedOut passes,
     * the screen closes.
     */
    private void onAuthChanged(boolean loggedIn) {
        if (isAdded()) {
            if (!isActivelyShown()) {
                cancelLoad();
                listView.setAdapter(null);
                userBundle = null;
            } else if (!loggedIn) {
                getMainActivity().getScreenController().closeWithResult((Tag) null);
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_fragment_settings;
    }

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_settings;
    }

    @Override
    protected MenuItem findSendMenuItem(final Menu menu) {
        return addMenuItem(menu, R.id.ru_yell_abar_form_send, R.drawable.ru_yell_ic_bar_ok);
    }

    /**
     * Sending is possible only once a profile snapshot exists.
     */
    @Override
    protected boolean isSendMenuEnabled() {
        return userBundle != null;
    }

    @Override
    protected boolean isSubmitAllowed() {
        return false;
    }

    /**
     * A running request also counts as unsaved, on top of the base class check.
     */
    @Override
    protected boolean hasUnsavedData() {
        return isRequestRunning() || super.hasUnsavedData();
    }

    @Override
    public void onAccountUpdated() {
        onAuthChanged(true);
    }

    @Override
    public void onLoggedOut() {
        onAuthChanged(false);
    }

    @Override
    public Context getHostContext() {
        return getMainActivity();
    }

    /**
     * Ignores results that are not from the avatar picker. On success it shows the new path at
     * once, then starts a SizeTask so that onSize can offer cropping.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (!avatarPicker.isPickResult(requestCode, resultCode)) return;
        if (avatarPicker.handlePickResult(requestCode, data)) {
            setAvatarPath(avatarPicker.getPhotoPath());
            avatarButton.setText(getAvatarButtonText());
            uploadTask = new SizeTask(this, avatarPath);
            uploadTask.execute();
        } else {
            getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_photo_for_upload);
        }
    }

    /**
     * Builds the list as red bar header, settings header, notification rows from the adapter, then
     * the logout footer. Both headers are added as not selectable. The list stays hidden until
     * showUser has data.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (ListView) findViewOrNull(R.id.ru_yell_list_view);
        listView.setOnItemClickListener(this);
        View bar = CommonUtils.inflateLayoutInto(getMainActivity(), R.layout.ru_yell_bar_placeholder, listView);
        bar.setBackgroundResource(R.color.ru_yell_red);
        listView.addHeaderView(bar, null, false);

        ViewGroup header = (ViewGroup) CommonUtils.inflateLayout(getMainActivity(), R.layout.ru_yell_settings_header);

        avatarView = (ViewGroup) header.findViewById(R.id.ru_yell_user_edit_avatar);
        avatarView.setOnClickListener(this);
        avatarButton = (TextView) header.findViewById(R.id.ru_yell_user_avatar_button);
        avatarButton.setOnClickListener(this);

        nameField = (EditText) header.findViewById(R.id.ru_yell_user_name_field);
        nameErrorView = (TextView) header.findViewById(R.id.ru_yell_user_name_error);
        ((TextView) header.findViewById(R.id.ru_yell_customfield_select_title)).setText(R.string.ru_yell_home_region);
        regionView = (TextView) header.findViewById(R.id.ru_yell_customfield_select_value);
        regionView.setOnClickListener(this);

        listView.addHeaderView(header, null, false);

        TextView logoutButton = (TextView) CommonUtils.inflateLayout(getMainActivity(), R.layout.ru_yell_item_text_button);
        logoutButton.setText(R.string.ru_yell_logout);
        // The footer is added selectable and ends up last, which onItemClick relies on to spot
        // logout.
        listView.addFooterView(logoutButton);

        setVisible(listView, false);

        loadErrorView = (TextView) findViewOrNull(R.id.ru_yell_load_error_view);
        retryButton = (TextView) findViewOrNull(R.id.ru_yell_load_error_button);

        // The error text and retry button share this parent, which shows or hides them together.
        errorContainer = (ViewGroup) loadErrorView.getParent();
        setVisible(errorContainer, false);

        avatarPicker = new PhotoPickerHelper(getMainActivity());
        // Restores a photo path the picker saved before the fragment was recreated.
        avatarPicker.restorePhotoPath(savedInstanceState);
    }

    /**
     * Avatar taps do nothing until the profile is loaded. A region pick reports back through
     * HomeRegionLoader, which only updates the label. Crop OK closes the overlay first, then reads
     * the frame's fractional rectangle. If that rectangle is empty, no thumbnail is made and the
     * full picked photo stays the avatar.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view == avatarButton || view == avatarView) {
            if (userBundle != null) avatarPicker.showPickDialog(getAvatarButtonText());
        } else if (view == regionView) {
            getMainActivity().getUiController().pickRegion(new HomeRegionLoader(regionView), getMainActivity().getEditionId(), true);
        } else if (cropOkButton != null && view == cropOkButton) {
            clearCrop();

            RectF cropRect = cropFrame.getCropFractionalDimensions();
            if (!cropRect.isEmpty()) {
                showProgress();
                cropTask = new ThumbnailTask(this, avatarPicker.getPhotoPath(), cropRect, MAX_AVATAR_SIZE);
                cropTask.execute();
            }
        }
    }

    /**
     * Setting cropFrame to null makes the delayed runnable in updateCropFrame do nothing after the
     * view is gone. Running size, crop and load tasks are cancelled so their callbacks cannot
     * touch destroyed views.
     */
    @Override
    public void onDestroyView() {
        cropFrame = null;
        cropView = null;
        if (avatarPicker!= null) avatarPicker.hideProgress();
        if (CommonUtils.isTaskRunning(cropTask)) cropTask.cancel();
        if (CommonUtils.isTaskRunning(uploadTask)) uploadTask.cancel();
        cancelLoad();
        super.onDestroyView();
    }

    /**
     * A notification tap flips the shared NotificationActive item in place and redraws only its
     * icon. Nothing is sent until submit, which reads these items back through getNotifications.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Object item = adapterView.getItemAtPosition(i);
        if (item instanceof NotificationActive && view instanceof TextView) {
            final NotificationActive notification = (NotificationActive) item;
            notification.enabled = !notification.enabled;
            NotificationAdapter.setCheckIcon((TextView) view, notification);
        } else if (i == adapterView.getCount() - 1) {
            // the last item is the logout footer
            getMainActivity().getUiController().confirmLogout();
        }
    }

    /**
     * Reuses an existing snapshot (for example one restored from saved state) rather than fetching
     * it again; otherwise loads only while actively shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (userBundle != null) showUser();
        else if (isActivelyShown()) loadUser();
    }

    /**
     * Returns null when the name is valid. A non-null marker reports failure, and validateNotEmpty
     * shows the message in nameErrorView. Focus is cleared first so the field's current text is
     * what gets checked.
     */
    @Override
    protected String validateInput() {
        nameField.clearFocus();
        return validateNotEmpty(nameField, nameErrorView) ? null : "_";
    }

    @Override
    protected void resetInput() {
        CommonUtils.hideKeyboard(nameField);
    }

    /**
     * Safe to call repeatedly: loadUser returns at once when data exists or a load is running.
     */
    @Override
    protected void onActivated() {
        super.onActivated();
        loadUser();
    }

    /**
     * The adapter is unwrapped because the list has header and footer views.
     */
    private ArrayList<NotificationActive> getNotifications() {
        NotificationAdapter adapter = (NotificationAdapter) YellViewHelper.getUnwrappedAdapter(listView);
        // Null before the profile is shown and after onAuthChanged drops the adapter.
        return adapter != null? adapter.getData() : null;
    }

    @Override
    protected void onBeforeRequest() {
        setFieldsEnabled(false);
    }

    @Override
    protected void onAfterRequest() {
        setFieldsEnabled(true);
    }

    /**
     * Called after validateInput passes; starts the save.
     */
    @Override
    protected void onInputValid() {
        submitChanges();
    }

    /**
     * Expects userBundle to be non-null, which the send menu already requires. Returns quietly if
     * auth cannot be applied to the request.
     */
    private void submitChanges() {
        final long regionId = getMainActivity().getEditionId();
        final String userName = CommonUtils.getTextString(nameField, true);
        final ApiRequest request = new ApiRequest(ApiMethod.USER_EDIT).addParam("name", userName).addLongParam("edition_id", regionId);

        if (!getAppSession().applyAuth(request)) return;

        // Only a hierarchical local URI is uploaded; an opaque one is dropped.
        Uri avatar = CommonUtils.parseUri(getLocalAvatarPath());
        if (avatar != null && !avatar.isHierarchical()) avatar = null;

        // added means "something changed". Name, region or a new avatar set it at once. Otherwise
        // the notification lists are compared below.
        boolean added = avatar != null || !userName.equals(userBundle.getString(USER_NAME_KEY))
                || regionId != userBundle.getLong(ExtraKey.EDITION_ID.toString());

        // the single "nearby" item stands for all nearby push types
        ArrayList<NotificationActive> notifications = getNotifications();
        if (!CommonUtils.isEmptyCollection(notifications)) {
            notifications = new ArrayList<NotificationActive>(notifications);
            notifications.remove(nearbyNotification);
            for (PushType type: PushType.nearbyTypes) notifications.add(new NotificationActive(type, nearbyNotification.enabled));
        }

        StringBuilder notificationsArgument = new StringBuilder();
        // Each enabled code is removed from a copy of the old codes. A code not found, or old
        // codes left over, means a change. Example: old [1,2] and enabled [1] leaves [2], so
        // changed. Old [1] and enabled [1] leaves nothing, so unchanged.
        if (!added) {
            ArrayList<Integer> oldNotifications = userBundle.getIntegerArrayList(NOTIFICATIONS_KEY);
            boolean hasOldNotifications = !CommonUtils.isEmptyCollection(oldNotifications);
            if (hasOldNotifications) oldNotifications = new ArrayList<Integer>(oldNotifications);
            // With no rows at all, it counts as a change only if the server had codes.
            if (CommonUtils.isEmptyCollection(notifications)) added = hasOldNotifications;
            else {
                for (final NotificationActive item : notifications) {
                    if (item.enabled) {
                        notificationsArgument.append(",").append(item.type.typeCode);
                        // Once a change is found, checking stops, but the loop still builds the
                        // full argument.
                        if (!added && hasOldNotifications) added = !oldNotifications.remove((Integer) item.type.typeCode);
                    }
                }
                // Every code is written with a leading comma, so a length over 1 means at least
                // one code is enabled.
                if (!added) added = hasOldNotifications ? !oldNotifications.isEmpty() : notificationsArgument.length() > 1 ;
            }
            // Nothing changed: the screen closes with no result and no request.
            if (!added) {
                getMainActivity().getScreenController().closeWithResult((Tag) null);
                return;
            }
        }

        // When the change was found early, the block above was skipped and the argument is still
        // empty, so it is built here.
        if (notificationsArgument.length() == 0 && !CommonUtils.isEmptyCollection(notifications)) {
            for (final NotificationActive item : notifications) {
                if (item.enabled) notificationsArgument.append(",").append(item.type.typeCode);
            }
        }

        // Notifications are sent only together with a device token. The leading comma is cut off,
        // and "none" means every switch is off.
        String deviceToken = getMainActivity().getUiController().getGcmRegistrationId();
        if (!CommonUtils.isBlank(deviceToken)) {
            request.addParam("device_token", deviceToken).addParam("notifications", notificationsArgument.length() > 1 ? notificationsArgument.substring(1) : "none");
        }

        request.addImage("photo", avatar);

        // The result arrives in onRequestSuccess as a UserProfileItem, or in onRequestError.
        executeRequest(new UserInfoSaveRequest(this, request));
    }

    /**
     * The reference is cleared even if the task had already finished, so isLoading is false
     * afterwards.
     */
    private void cancelLoad(){
        if (isLoading()) loadTask.cancel();
        loadTask = null;
    }

    private boolean isLoading() {
        return CommonUtils.isTaskRunning(loadTask);
    }

    @Override
    public void onLoggedIn(String loginTarget) {
        onAuthChanged(true);
    }

    /**
     * Needs both auth and a network connection. If either is missing, the error state shows a
     * message, and the button text becomes retry or login.
     */
    private void loadUser() {
        if (userBundle != null || isLoading()) return;

        ApiRequest request = new ApiRequest(ApiMethod.USER_ME);
        if (getAppSession().applyAuth(request)) {
            if (CommonUtils.isNetworkConnected(getMainActivity())) {
                setVisible(listView, false);
                setVisible(errorContainer, false);
                showProgress();
                loadTask = new UserInfoRequest(this, request);
                loadTask.execute();
                return;
            } else {
                loadErrorView.setText(R.string.ru_yell_no_internet);
                retryButton.setText(R.string.ru_yell_retry);
            }
        } else {
            loadErrorView.setText(R.string.ru_yell_not_authorized);
            retryButton.setText(R.string.ru_yell_user_login);
        }
        showErrorState();
    }

    /**
     * Hides the progress and the list, then shows the error block.
     */
    private void showErrorState() {
        hideProgress();
        setVisible(listView, false);
        setVisible(errorContainer, true);
    }

    /**
     * Builds the notification rows from the restored list if there is one, else from the server
     * codes over every PushType. All nearby types fold into the one nearbyNotification row, which
     * is on if any of them is on. Example: of two nearby types only the second is in the codes, so
     * the row is on. That row is always added last.
     */
    private void showUser() {
        NotificationAdapter adapter = new NotificationAdapter();
        ArrayList<NotificationActive> notifications = readParcelableList(savedState, NOTIFICATIONS_KEY);

        nearbyNotification.enabled = false;

        if (CommonUtils.isEmptyCollection(notifications)) {
            if (notifications == null) notifications = new ArrayList<NotificationActive>();
            final ArrayList<Integer> notificationsBundle = userBundle.getIntegerArrayList(NOTIFICATIONS_KEY);
            final boolean hasNotifications = !CommonUtils.isEmptyCollection(notificationsBundle);
            for (PushType type : PushType.values()) {
                final boolean checked = hasNotifications && notificationsBundle.contains(type.typeCode);
                if (type.isNearby()) {
                    if (!nearbyNotification.enabled) nearbyNotification.enabled = checked;
                } else notifications.add(new NotificationActive(type, checked));
            }
        } else {
            // Restored lists can already hold the nearby row, which has a null type, or single
            // nearby types. Both are removed and their states ORed into the shared row, so it is
            // not shown twice.
            for (final Iterator<NotificationActive> i = notifications.iterator(); i.hasNext(); ) {
                NotificationActive notification = i.next();
                if (notification.type == null || notification.type.isNearby()) {
                    i.remove();
                    if (!nearbyNotification.enabled) nearbyNotification.enabled = notification.enabled;
                }
            }
        }

        notifications.add(nearbyNotification);

        adapter.setData(notifications);

        listView.setAdapter(adapter);

        String userName = null;

        // An edited name from before recreation wins over the server name.
        if (savedState != null) userName = savedState.getString(USER_NAME_KEY);

        if (CommonUtils.isBlank(userName)) userName = userBundle.getString(USER_NAME_KEY);

        CommonUtils.setTextTrimmed(nameField, userName);

        ensureAvatarSize();
        // A local avatar (picked or cropped) wins over the server URL.
        final String avatar = getLocalAvatarPath();

        if (avatar == null) ImageLoader.load(userBundle.getString(AVATAR_KEY), avatarView, avatarSize, 0);
        else ImageLoader.load(avatar, avatarView, avatarSize);

        avatarButton.setText(getAvatarButtonText());

        final MainActivity ma = getMainActivity();
        // The region label shows the activity's current edition, not the one in userBundle.
        regionView.setText(ma.getEditions().getName(ma.getEditionId()));

        setVisible(listView, true);

        // Restored edits apply once; later calls use only userBundle.
        savedState = null;
    }

    /**
     * Stores the path and shows it at once in the header avatar.
     */
    private void setAvatarPath(final String path) {
        avatarPath = path;
        ensureAvatarSize();
        ImageLoader.load(avatarPath, avatarView, avatarSize);
    }

    private void setFieldsEnabled(boolean enabled) {
        avatarButton.setEnabled(enabled);
        regionView.setEnabled(enabled);
        setViewEnabled(nameField, enabled);
    }

    /**
     * Created lazily, because the size is read from a dimension resource through the activity.
     */
    private void ensureAvatarSize() {
        if (avatarSize == null) avatarSize = new ImageSize(getMainActivity(), R.dimen.ru_yell_profile_photo_size);
    }

    /**
     * avatarPath first, then the picker's photo path, otherwise null.
     */
    private String getLocalAvatarPath() {
        return CommonUtils.isBlank(avatarPath) ? avatarPicker != null ? avatarPicker.getPhotoPath() : null : avatarPath;
    }

    /**
     * Uses the upload text when neither a server avatar nor a local one exists, else the change
     * text. userBundle must not be null here.
     */
    private String getAvatarButtonText() {
        return getString((CommonUtils.isBlank(userBundle.getString(AVATAR_KEY)) && CommonUtils.isBlank(getLocalAvatarPath()) ? R.string.ru_yell_upload : R.string.ru_yell_change)) + " " + getString(R.string.ru_yell_photo_short);
    }

    /**
     * Saves the server snapshot and the unsaved edits separately. The notification list may be
     * null if no adapter is set yet.
     */
    @Override
    protected void onSaveCustomState(final Bundle outState) {
        writeParcelable(outState, USER_INFO_KEY, userBundle);
        writeString(outState, USER_NAME_KEY, CommonUtils.getTextString(nameField, true));
        writeString(outState, AVATAR_KEY, avatarPath);
        writeParcelableList(outState, NOTIFICATIONS_KEY, getNotifications());
        if (avatarPicker != null) avatarPicker.savePhotoPath(outState);
        super.onSaveCustomState(outState);
    }

    /**
     * On a configuration change, saved values always replace the current ones. Otherwise they only
     * fill fields that are still empty. The name and notification edits go into savedState for
     * showUser.
     */
    @Override
    protected void onRestoreCustomState(final Bundle savedInstanceState, final boolean confChange) {
        super.onRestoreCustomState(savedInstanceState, confChange);

        if (confChange || userBundle == null) userBundle = readValue(Bundle.class, savedInstanceState, USER_INFO_KEY, confChange);

        if (confChange || savedState == null) {
            savedState = new Bundle();
            final String userName = readString(savedInstanceState, USER_NAME_KEY, false);
            if (!CommonUtils.isBlank(userName)) savedState.putString(USER_NAME_KEY, userName);
            if (savedInstanceState != null) {
                ArrayList<NotificationActive> notifications = savedInstanceState.getParcelableArrayList(NOTIFICATIONS_KEY);
                if (!CommonUtils.isEmptyCollection(notifications)) savedState.putParcelableArrayList(NOTIFICATIONS_KEY, notifications);
            }
        }

        if (!confChange && avatarPicker != null) avatarPicker.restorePhotoPath(savedInstanceState);

        // If no avatar path was saved, the picker's restored photo path is used.
        if (CommonUtils.isBlank(avatarPath)) {
            avatarPath = readString(savedInstanceState, AVATAR_KEY, false);
            if (CommonUtils.isBlank(avatarPath) && avatarPicker != null) avatarPath = avatarPicker.getPhotoPath();
        }
    }

    @Override
    public String getTitle() {
        return "Settings";
    }

    @Override
    public boolean handleBackPressed() {
        // Back closes an open crop overlay before the normal back handling.
        if (CommonUtils.isVisible(cropView)) {
            clearCrop();
            return true;
        }
        return super.handleBackPressed();
    }

    /**
     * The drawable is taken off the image view before its bitmap is recycled, so the view never
     * draws a recycled bitmap. The measure listener is removed so updateCropFrame does not run
     * again.
     */
    private void clearCrop() {
        if (cropImageView != null) {
            Drawable d = cropImageView.getDrawable();
            Bitmap bitmap = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            cropImageView.setImageDrawable(null);
            cropImageView.setOnViewMeasureListener(null);
            if (bitmap != null) bitmap.recycle();
        }
        showActionBar();
        YellViewHelper.fadeOut(cropView);
    }

    /**
     * Computes the fit-inside size of the bitmap in the view. Example: a 1080x1500 view and a
     * 2000x1000 bitmap give ratio min(0.54, 1.5) = 0.54, so 1080x540. The frame is fitted 250 ms
     * later and checked for null again, since the view may be gone by then.
     */
    public void updateCropFrame(ImageView imageView) {
        final float vw = imageView.getMeasuredWidth(), vh = imageView.getMeasuredHeight();

        if (vw < 1 || vh < 1) return;

        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) return;

        final float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();

        if (dw < 1 || dh < 1) return;

        final float ratio = Math.min(vw / dw, vh / dh), scaledWidth = ratio * dw, scaledHeight = ratio * dh;

        if (cropFrame == null) return;

        cropFrame.postDelayed(new Runnable() {
            public void run() {
                if (cropFrame != null) cropFrame.fitToImage(scaledWidth, scaledHeight);
            }
        }, 250);
    }

    /**
     * Opens the crop overlay only when the photo is larger than the minimum crop size in some
     * dimension. Example: with a minimum of 300, a 400x200 photo opens it, but 300x300 does not,
     * and the whole photo stays as the avatar. The overlay is inflated once and added to the
     * list's parent.
     */
    @Override
    public void onSize(ImageSize size) {
        final String image = getLocalAvatarPath();
        if (CommonUtils.isBlank(image)) return;

        final int crSize = CropSquareFrameView.computeMinSize(getMainActivity());

        if (size == null || (size.width <= crSize && size.height <= crSize)) return;

        if (cropView == null) {
            cropView = CommonUtils.inflateLayout(getMainActivity(), R.layout.ru_yell_avatar_crop_view);
            cropImageContainer = (ViewGroup) cropView.findViewById(R.id.ru_yell_avatar_full_image_container);
            cropImageView = (ObservableImageView) cropImageContainer.findViewById(R.id.ru_yell_avatar_full_image);
            cropFrame = (CropSquareFrameView) cropView.findViewById(R.id.ru_yell_avatar_crop_frame);
            cropOkButton = cropView.findViewById(R.id.ru_yell_avatar_crop_ok);
            cropOkButton.setOnClickListener(this);
            setVisible(cropView, false);
            ((ViewGroup) listView.getParent()).addView(cropView);
        }

        // Clears any earlier frame until the new image is measured and updateCropFrame sizes it.
        cropFrame.fitToImage(0, 0); // reset
        hideActionBar();
        YellViewHelper.fadeIn(cropView);

        // The listener is set before loading, so the loaded image's measurement reaches
        // updateCropFrame.
        cropImageView.setOnViewMeasureListener(this);
        ImageLoader.load(image, cropImageContainer, null);
    }

    @Override
    public void onViewMeasured(final View view) {
        updateCropFrame((ImageView) view);
    }

    /**
     * Progress is hidden whatever the outcome. A blank result keeps the earlier avatar, which is
     * the full picked photo.
     */
    @Override
    public void onThumbnail(final String resultFileName) {
        hideProgress();
        if (CommonUtils.isBlank(resultFileName)) return;
        setAvatarPath(resultFileName);
    }

    /**
     * With no snapshot yet, the failed request was the profile load; otherwise it was the save.
     */
    @Override
    public void onRequestError(final TaskError error) {
        if (error == null) return;
        if (userBundle == null) {
            CommonUtils.setTaskText(loadErrorView, error, R.string.ru_yell_load_error);
            retryButton.setText(R.string.ru_yell_retry);
            showErrorState();
        } else {
            avatarPicker.hideProgress();
            finishRequest(true);
            showTaskError(error, R.string.ru_yell_user_info_save_failed);
        }
    }

    /**
     * A UserProfileItem means the save succeeded and the screen closes with it. A UserProfile is
     * the loaded profile. Any other response goes to onRequestError, which shows a load or save
     * error depending on userBundle.
     */
    @Override
    public void onRequestSuccess(final Object response) {
        if (response instanceof UserProfile.UserProfileItem) {
            avatarPicker.hideProgress();
            finishRequest(false);
            getMainActivity().getScreenController().closeWithResult((UserProfile.UserProfileItem) response);
        } else if (response instanceof UserProfile) {
            finishRequest(true);
            userBundle = userToBundle((UserProfile) response);
            showUser();
        } else onRequestError(TaskError.LOAD_ERROR);
    }

    /**
     * Item ids are just positions. The rows are the NotificationActive objects themselves, so
     * toggles change them directly.
     */
    private static class NotificationAdapter extends DataListAdapter<NotificationActive, ArrayList<NotificationActive>> {
        static void setCheckIcon(TextView target, NotificationActive item) {
            target.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.enabled ? R.drawable.ru_yell_checkbox_active : R.drawable.ru_yell_checkbox_outline, 0);
        }

        @Override
        protected int countItems(ArrayList<NotificationActive> data) {
            return data.size();
        }

        @Override
        protected NotificationActive getItemFor(ArrayList<NotificationActive> data, int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        protected View getItemView(NotificationActive item, int i, View convertView, ViewGroup parent) {
            // Reuses convertView only when it is already a TextView.
            TextView result = convertView instanceof TextView ? (TextView) convertView : (TextView) CommonUtils.inflateLayoutInto(parent.getContext(), R.layout.ru_yell_item_field_checkbox, parent);

            // A null type is the combined nearby row.
            result.setText(item.type == null ? R.string.ru_yell_push_type_nearby_activity : item.type.titleRes);
            setCheckIcon(result, item);
            return result;
        }
    }

    /**
     * Holds the region label only weakly, so a pending region pick does not keep a destroyed view
     * alive.
     */
    private static class HomeRegionLoader extends WeakRefHolder<TextView> implements Consumer<Long> {
        HomeRegionLoader(TextView textView) {
            super(textView);
        }

        @Override
        public void onResult(final Long regionId) {
            final TextView button = getReferent();
            // Null or non-positive ids, or a label already collected, leave the text unchanged.
            if (button != null && regionId != null && regionId > 0) {
                final MainActivity mainActivity = YellViewHelper.getMainActivity(button);
                if (mainActivity != null) CommonUtils.setText(button, mainActivity.getEditions().getName(regionId));
            }
            // Drops the reference after the first result, so only one result is applied.
            clear();
        }
    }
}
