/*
 * Base for forms that collect up to 10 photos with optional captions and upload them through
 * UploadService, which is both started and bound. Photos live in AddedPhotosAdapter inside the
 * gallery. Picking or tapping a photo opens a full-size overlay, where the caption is edited and
 * stored back by the photo's path. uploadPhotos creates a random task id, starts and binds the
 * service, and the service reports progress and results through listener callbacks that
 * ResultRunnable moves onto the UI thread. The task id is saved with the state; after recreation,
 * onStart rebinds and checkUploadStatus either resumes the progress display or delivers the saved
 * result.
 */
package com.evrevo.yell.fragment.add;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.NotificationHelper;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.i.Tag;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.PrefKey;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.adapter.AddedPhotosAdapter;
import com.evrevo.yell.contract.ActivityResultListener;
import com.evrevo.yell.fragment.PhotoPickerHelper;
import com.evrevo.yell.model.AddedPhoto;
import com.evrevo.yell.remote.ApiContext;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.UploadService;

import java.util.ArrayList;
import java.util.UUID;

public abstract class PhotoUploadFragment<T extends Tag>
    extends BaseAddFragment<T> implements ServiceConnection, AddedPhotosAdapter.OnPhotoActionListener,
    ActivityResultListener, UploadService.ProgressListener, ApiContext {

  public static final String PHOTOS_ADDED_ACTION = PhotoUploadFragment.class.getName() + "_photos_added";
  private static final String PHOTO_FILES_KEY = AddPhotosFragment.class.getName() + "_photo_files";
  private static final String UPLOAD_TASK_UID_KEY = PhotoUploadFragment.class.getName() + "_upload_task_uid";

  private PhotoPickerHelper photoPicker;
  private RecyclerView gallery;
  private View photoOverlay;
  private ViewSwitcher fullImageSwitcher;
  private View switchLine;
  private View descriptionHint;
  private View skipSwitch;
  private EditText descriptionField;
  private View confirmButton;

  /**
   * Photos read from saved state, held until bindCompany puts them into the adapter, then set to
   * null.
   */
  private ArrayList<AddedPhoto> pendingPhotos;

  private AddedPhotosAdapter adapter;

  /**
   * uploadBinder stays null until the service connects. uploadBound records that bindService was
   * called, so unbinding happens only once.
   */
  private UploadService.LocalBinder uploadBinder;
  private boolean uploadBound;
  /**
   * A non-blank value means an upload was started; it is saved with the state so the fragment can
   * reconnect to the service's task.
   */
  private String uploadTaskUid;
  private boolean uploading;
  private final Object uploadLock = new Object();

  /**
   * uploadBound is set as soon as bindService is called, before any connection arrives.
   */
  private void bindUploadService() {
    if (uploadBinder == null) {
      getMainActivity().bindService(createUploadIntent(), this, Context.BIND_AUTO_CREATE);
      uploadBound = true;
    }
  }

  /**
   * Both onStop and onDestroyView call this; the uploadBound flag makes the second call do
   * nothing.
   */
  private void unbindUploadService() {
    if (uploadBound) {
      getMainActivity().unbindService(this);
      uploadBound = false;
      uploadBinder = null;
    }
  }

  private Intent createUploadIntent() {
    return new Intent(getMainActivity(), UploadService.class);
  }

  /**
   * Both flags are cleared under the lock, so hasInput and uploadPhotos no longer see an
   * upload. Notification 2 is cancelled.
   */
  private void resetUpload() {
    photoPicker.hideProgress();
    synchronized (uploadLock) {
      uploading = false;
      uploadTaskUid = null;
    }
    NotificationHelper.cancelNotification(getMainActivity(), 2);
  }

  /**
   * Requires a connected binder. If the service is still uploading this id, the uploading flag is
   * set and byte progress is shown. Otherwise the service's saved result is delivered as success
   * when valid, or as an error when it is a TaskError; any other value is ignored.
   */
  private void checkUploadStatus() {
    if (!CommonUtils.isBlank(uploadTaskUid)) {
      if (uploadBinder.service.isUploadingId(uploadTaskUid)) {
        synchronized (uploadLock) {
          uploading = true;
        }
        showUploadTask(uploadBinder.service.getUploadedBytes());
      } else {
        Tag result = uploadBinder.service.loadSavedResult(uploadTaskUid);
        if (isValidResult(result)) {
          onRequestSuccess(result);
        } else if (result instanceof TaskError) {
          onRequestError((TaskError) result);
        }
      }
    }
  }

  /**
   * The overlay is inflated once, lazily, and the method returns silently when there is no
   * switcher parent. The description hint shows only on the first new photo, marked by a true tag
   * on the hint view. The path is stored as the field's tag so the confirm click can find the
   * matching photo.
   */
  private void showPhotoOverlay(String path, String desc, boolean isNew) {
    if (photoOverlay == null) {
      ViewGroup parent = getSwitcherParent();
      if (parent == null) {
        return;
      }
      photoOverlay = CommonUtils.inflateLayoutInto(getMainActivity(), R.layout.ru_yell_full_photo_overlay, parent);
      photoOverlay.setOnClickListener(this);
      fullImageSwitcher = (ViewSwitcher) photoOverlay.findViewById(R.id.ru_yell_form_photo_full_image);
      switchLine = photoOverlay.findViewById(R.id.ru_yell_photo_description_switch_line);
      descriptionHint = photoOverlay.findViewById(R.id.ru_yell_photo_description_hint);
      skipSwitch = photoOverlay.findViewById(R.id.ru_yell_photo_description_skip_switch);
      skipSwitch.setOnClickListener(this);
      descriptionField = (EditText) photoOverlay.findViewById(R.id.ru_yell_photo_description_field);
      confirmButton = photoOverlay.findViewById(R.id.ru_yell_photo_description_button);
      confirmButton.setOnClickListener(this);
      photoOverlay.findViewById(R.id.ru_yell_form_photo_full_close).setOnClickListener(this);
      parent.addView(photoOverlay);
    }

    setVisible(switchLine, isNew);

    if (isNew && !Boolean.TRUE.equals(descriptionHint.getTag())) {
      setVisible(descriptionHint, true);
      descriptionHint.setTag(true);
    } else {
      setVisible(descriptionHint, false);
    }

    descriptionField.setTag(path);
    CommonUtils.setTextTrimmed(descriptionField, desc);

    ImageLoader.load(path, fullImageSwitcher, null);
    onOverlayShown();
    YellViewHelper.fadeIn(photoOverlay);
  }

  private void hidePhotoOverlay() {
    clearOverlay(true);
  }

  private void showUploadTask(long progress) {
    if (isAdded()) {
      photoPicker.showProgress(getSwitcherParent(), progress);
    }
  }

  /**
   * A selected skip switch is saved as a preference, which stops later picks from opening the
   * overlay. Clearing the field's tag prevents a stale path from receiving the next caption.
   */
  private void clearOverlay(boolean animate) {
    if (skipSwitch != null && skipSwitch.isSelected()) {
      PrefKey.SKIP_PHOTO_DESCRIPTION.saveBoolean(getMainActivity(), true).apply();
    }

    descriptionField.setText("");
    descriptionField.setTag(null);
    onOverlayClosed();
    if (animate) {
      YellViewHelper.fadeOut(photoOverlay);
    } else {
      setVisible(photoOverlay, false);
    }
  }

  /**
   * The first read of uploading takes no lock as a fast path; the locked read below catches an
   * upload that uploadPhotos has just begun.
   */
  @Override
  protected boolean hasInput() {
    if (uploading) {
      return true;
    }
    // check again under the lock, an upload may have just been started
    synchronized (uploadLock) {
      if (uploading) {
        return true;
      }
    }
    return super.hasInput() || !adapter.isEmpty();
  }

  @Override
  protected void bindCompany() {
    // While a task is pending and the binder is connected, only the upload status is checked;
    // photo restoring and the base binding are skipped.
    if (!CommonUtils.isBlank(uploadTaskUid) && uploadBinder != null) {
      checkUploadStatus();
    } else {
      // Restored photos go into the adapter only when it is still empty.
      if (adapter.isEmpty() && !CommonUtils.isEmptyCollection(pendingPhotos)) {
        for (AddedPhoto photo : pendingPhotos) {
          adapter.addPhoto(photo, false);
        }
        adapter.notifyDataSetChanged();
      }
      pendingPhotos = null;
      // A visible overlay is kept only if its path can be recovered from the field tag or the
      // image loader; otherwise it is hidden without animation.
      if (photoOverlay != null && CommonUtils.isVisible(photoOverlay)) {
        String url = descriptionField.getTag() instanceof String ? (String) descriptionField.getTag() : null;
        if (CommonUtils.isBlank(url)) {
          url = ImageLoader.getUrl(fullImageSwitcher);
        }
        if (!CommonUtils.isBlank(url)) {
          descriptionField.setTag(url);
        } else {
          clearOverlay(false);
        }
      }
      super.bindCompany();
    }
  }

  protected void onOverlayShown() {
    hideActionBar();
  }

  protected void onOverlayClosed() {
    showActionBar();
  }

  protected abstract void configureGallery(RecyclerView view);

  protected final int getPhotoCount() {
    return adapter.size();
  }

  /**
   * Photos with a null uri are skipped; the remaining ones keep their adapter order.
   */
  protected final ArrayList<AddedPhoto> getPhotosWithUri() {
    ArrayList<AddedPhoto> result = new ArrayList<AddedPhoto>();
    for (AddedPhoto photo : adapter.getPhotos()) {
      if (photo.uri != null) {
        result.add(photo);
      }
    }
    return result;
  }

  @Override
  public void onAddPhotoClick() {
    if (getPhotoCount() < 10) {
      photoPicker.showPickDialog(getString(R.string.ru_yell_add_photo));
    } else {
      getMainActivity().getUiController().showMessageById(R.string.ru_yell_too_many_photos);
    }
  }

  /**
   * numDone is the number of photos finished. If the progress display has no maximum yet, it is
   * first set up from the service's byte count. When that count is below 1, or no binder is
   * connected, the call returns early: after recreation, a first callback with 0 bytes is ignored.
   */
  public void requestPhotos(int numDone) {
    if (isAdded() && numDone >= 1) {
      if (photoPicker.getProgressMax() < 1) {
        long progress = uploadBinder != null ? uploadBinder.service.getUploadedBytes() : 0L;
        if (progress < 1L) {
          return;
        }
        showUploadTask(progress);
      }
      photoPicker.setProgress(numDone);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (photoPicker.isPickResult(requestCode, resultCode)) {
      if (photoPicker.handlePickResult(requestCode, data)) {
        // The picked path is cleared from the picker right after reading it, so a later restore
        // does not bring it back.
        String path = photoPicker.getPhotoPath();
        photoPicker.clearPhotoPath();
        int pos = adapter.indexOfPhoto(path);
        // When indexOfPhoto gives a positive position, the photo is not added again; either way
        // the gallery scrolls to pos.
        if (pos > 0) {
          getMainActivity().getUiController().showMessageById(R.string.ru_yell_photo_already_added);
        } else {
          pos = adapter.addPhoto(new AddedPhoto(path), true);
        }
        gallery.scrollToPosition(pos);
        if (!PrefKey.SKIP_PHOTO_DESCRIPTION.readBoolean(getMainActivity())) {
          showPhotoOverlay(path, "", true);
        }
      } else {
        getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_photo_for_upload);
      }
    }
  }

  @Override
  public void onProgress(final int done, final long progress) {
    if (isAdded()) {
      // Progress callbacks are posted to the UI thread as progress events.
      getMainActivity().runOnUiThread(new ResultRunnable(this, null, done, progress, true));
    }
  }

  public void showUploadTaskById(long progress) {
    if (isAdded()) {
      showUploadTask(progress);
    }
  }

  protected final void setGalleryEnabled(boolean enabled) {
    setVisible(gallery, enabled);
  }

  @Override
  protected void onEventArrived(Tag result) {
    // While a task id is set, any valid result is taken as the upload's success instead of going
    // to the base handling.
    if (!CommonUtils.isBlank(uploadTaskUid) && isValidResult(result)) {
      onRequestSuccess(result);
    } else {
      super.onEventArrived(result);
    }
  }

  @Override
  public void onRequestError(TaskError error) {
    if (isAdded()) {
      resetUpload();
    }
    super.onRequestError(error);
  }

  /**
   * startLoading runs first. A call made while uploading is true returns inside the lock without
   * starting a second task.
   */
  protected final void uploadPhotos(ApiRequest request, ArrayList<AddedPhoto> photos) {
    startLoading();
    synchronized (uploadLock) {
      if (uploading) {
        return;
      }
      uploading = true;
      uploadTaskUid = UUID.randomUUID().toString();
    }
    showUploadTask(0L);
    Uri[] uris = null;
    if (!CommonUtils.isEmptyCollection(photos)) {
      uris = new Uri[photos.size()];
      for (int i = 0; i < photos.size(); i++) {
        AddedPhoto photo = photos.get(i);
        uris[i] = photo.uri;
        // Each photo gets an indexed caption parameter matching its position in uris; a blank
        // caption is sent as a single space. For example, captions "Hall" and null give
        // photo_description[0]=Hall and photo_description[1]=" ".
        request.addParam("photo_description[" + i + "]", CommonUtils.isBlank(photo.caption) ? " " : photo.caption);
      }
    }
    Intent intent = YellViewHelper.buildApiIntent(request, getMainActivity(), UploadService.class)
        .putExtra("com.evrevo.yell.UPLOAD.PHOTOS", uris).putExtra("com.evrevo.yell.UPLOAD.ID", uploadTaskUid);
    // The service is started before it is bound, so it keeps running after unbinding in onStop.
    getMainActivity().startService(intent);
    bindUploadService();
  }

  @Override
  protected void onBeforeRequest() {
    super.onBeforeRequest();
    adapter.setEnabled(false);
  }

  /**
   * The upload state is cleared before the subclass handles the result, and submitItem's return
   * value is passed through.
   */
  @Override
  protected final boolean hasResult(T result) {
    resetUpload();
    return submitItem(result);
  }

  protected abstract boolean submitItem(T result);

  @Override
  protected void onAfterRequest() {
    super.onAfterRequest();
    adapter.setEnabled(true);
  }

  @Override
  public void onPhotoClick(AddedPhoto photo) {
    showPhotoOverlay(photo.path, photo.caption, false);
  }

  @Override
  protected void resetInput() {
    CommonUtils.hideKeyboard(descriptionField);
  }

  @Override
  protected void onSaveCustomState(Bundle savedInstanceState) {
    writeString(savedInstanceState, UPLOAD_TASK_UID_KEY, uploadTaskUid);
    if (photoPicker != null) {
      photoPicker.savePhotoPath(savedInstanceState);
    }
    writeParcelableList(savedInstanceState, PHOTO_FILES_KEY, adapter.getPhotos());
    super.onSaveCustomState(savedInstanceState);
  }

  @Override
  protected void onRestoreCustomState(Bundle savedInstanceState, boolean retained) {
    super.onRestoreCustomState(savedInstanceState, retained);
    if (photoPicker != null) {
      photoPicker.restorePhotoPath(savedInstanceState);
    }
    // Saved values fill uploadTaskUid and pendingPhotos only when they are empty, so values still
    // held in memory take priority.
    if (CommonUtils.isBlank(uploadTaskUid)) {
      uploadTaskUid = readString(savedInstanceState, UPLOAD_TASK_UID_KEY, false);
    }
    if (CommonUtils.isEmptyCollection(pendingPhotos)) {
      pendingPhotos = readParcelableList(savedInstanceState, PHOTO_FILES_KEY);
    }
  }

  @Override
  public boolean handleBackPressed() {
    // Back first closes a visible overlay and consumes the press.
    if (CommonUtils.isVisible(photoOverlay)) {
      hidePhotoOverlay();
      return true;
    }
    return super.handleBackPressed();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    gallery = (RecyclerView) findViewOrNull(R.id.ru_yell_form_photo_gallery);
    gallery.setHasFixedSize(true);
    configureGallery(gallery);
    adapter = new AddedPhotosAdapter(this);
    gallery.setAdapter(adapter);
    photoPicker = new PhotoPickerHelper(getMainActivity());
    photoPicker.restorePhotoPath(savedInstanceState);
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    // Clicking the close button or the overlay's own background hides the overlay. Confirm stores
    // the caption on the photo whose path is the field's tag.
    if (view.getId() == R.id.ru_yell_form_photo_full_close || photoOverlay != null && view == photoOverlay) {
      hidePhotoOverlay();
    } else if (confirmButton != null && view == confirmButton) {
      CommonUtils.hideKeyboard(descriptionField);
      if (descriptionField.getTag() instanceof String) {
        adapter.setPhotoCaption(CommonUtils.getTextString(descriptionField, true), (String) descriptionField.getTag());
      }
      hidePhotoOverlay();
    } else if (skipSwitch != null && view == skipSwitch) {
      // The skip choice only toggles here; clearOverlay saves it when the overlay closes.
      skipSwitch.setSelected(!skipSwitch.isSelected());
    }
  }

  @Override
  public void onDestroyView() {
    unbindUploadService();
    photoPicker.hideProgress();
    super.onDestroyView();
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
    uploadBinder = (UploadService.LocalBinder) service;
    // The listener is set only when a task exists. Status is checked right away only while the
    // fragment is resumed; otherwise bindCompany runs the check once the binder is present.
    if (!CommonUtils.isBlank(uploadTaskUid)) {
      if (isResumed()) {
        checkUploadStatus();
      }
      uploadBinder.service.setListener(this);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    uploadBinder = null;
  }

  @Override
  public void onStart() {
    super.onStart();
    // The service is rebound only when an upload task id exists.
    if (!CommonUtils.isBlank(uploadTaskUid)) {
      bindUploadService();
    }
  }

  @Override
  public void onStop() {
    unbindUploadService();
    super.onStop();
  }

  @Override
  public void onResult(Tag result) {
    if (isAdded()) {
      getMainActivity().runOnUiThread(new ResultRunnable(this, result, 0, 0L, false));
    }
  }

  @Override
  protected void popFragment() {
    // Leaving the fragment cancels the running upload task when the service is connected.
    if (!CommonUtils.isBlank(uploadTaskUid) && uploadBinder != null) {
      uploadBinder.service.cancelUpload(uploadTaskUid);
    }
    super.popFragment();
  }

  /**
   * Holds the fragment weakly so a posted callback does not keep it alive. Progress events call
   * requestPhotos when progress is positive, or showUploadTaskById with the byte count otherwise.
   * Result events send a TaskError to onRequestError and any other non-null result to
   * onRequestSuccess; a null result is ignored.
   */
  private static class ResultRunnable extends WeakRefHolder<PhotoUploadFragment> implements Runnable {

    private final Tag result;
    private final int progress;
    private final long progressResult;
    private final boolean progressEvent;

    ResultRunnable(PhotoUploadFragment frag, Tag result, int progress, long progressResult, boolean progressEvent) {
      super(frag);
      this.result = result;
      this.progress = progress;
      this.progressResult = progressResult;
      this.progressEvent = progressEvent;
    }

    @Override
    public void run() {
      PhotoUploadFragment frag = getReferent();
      if (frag != null) {
        if (progressEvent) {
          if (progress > 0) {
            frag.requestPhotos(progress);
          } else {
            frag.showUploadTaskById(progressResult);
          }
        } else {
          if (result instanceof TaskError) {
            frag.onRequestError((TaskError) result);
          } else if (result != null) {
            frag.onRequestSuccess(result);
          }
        }
      }
      // The reference is dropped after each run.
      clear();
    }
  }
}
