/*
 * Adds an optional sticker mode to the shared photo gallery and upload flow of
 * PhotoUploadFragment. Two flags drive it: canAddSticker decides whether the sticker option is
 * offered, and isSticker whether the user has turned it on. Validation, company binding, saved
 * state and incoming events all narrow these flags, and each change is followed by
 * updateStickerViews. onSubmit builds the ADD_PHOTOS request, adding the sticker parameter and
 * location only in sticker mode, and passes it to uploadPhotos. submitItem then broadcasts how
 * many photos the server reports as added.
 */
package com.evrevo.yell.fragment.add;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Tag;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.model.PhotosResult;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;

public class AddPhotosFragment extends PhotoUploadFragment<PhotosResult> {

  /**
   * Bundle key for canAddSticker; it is public, unlike the key for isSticker.
   */
  public static final String CAN_ADD_STICKER_KEY = AddPhotosFragment.class.getName() + "_can_add_sticker";
  private static final String IS_STICKER_KEY = AddPhotosFragment.class.getName() + "_is_sticker";

  private View stickerLine;
  private View stickerSwitch;

  private boolean isSticker;
  private boolean canAddSticker;

  /**
   * Mirrors the flags onto the views: the switch shows isSticker as its selected state, and the
   * sticker row is visible only while canAddSticker is true.
   */
  private void updateStickerViews() {
    stickerSwitch.setSelected(isSticker);
    setVisible(stickerLine, canAddSticker);
  }

  @Override
  protected String getResultMessage(PhotosResult result) {
    // With photosAdded of 3, the formatted message receives 3; zero or less gives the no-photo
    // message.
    return result.photosAdded > 0 ? getString(R.string.ru_yell_photos_added_format, result.photosAdded)
        : getString(R.string.ru_yell_no_photo_added);
  }

  @Override
  protected boolean submitItem(PhotosResult result) {
    // Broadcasts only when at least one photo was added; the count travels under the action name
    // itself as the extra key.
    if (result.photosAdded > 0) {
      getMainActivity().getAnalytics().trackCompanyEvent("AddedPhoto", companyInfo);
      BroadcastHelper.sendBroadcast(getMainActivity(), new Intent(PHOTOS_ADDED_ACTION)
          .putExtra(PHOTOS_ADDED_ACTION, result.photosAdded).putExtra(ExtraKey.COMPANY_ID.toString(), result.companyId));
    }
    return false;
  }

  @Override
  public int getTitleRes() {
    return R.string.ru_yell_add_photo;
  }

  @Override
  public String getTitle() {
    return "Add photos";
  }

  @Override
  protected int getHeaderIconRes() {
    return R.drawable.ru_yell_ic_photo_green;
  }

  /**
   * Returns null when the form may be sent, otherwise a message. Failing sticker checks also turn
   * the mode off, so the next submit goes out as plain photos. Missing session sticker rights turn
   * the mode off silently and still return null, so the upload continues without the sticker. For
   * example, two photos with sticker mode on return the one-sticker message and clear isSticker,
   * while canAddSticker stays true.
   */
  @Override
  protected String validateInput() {
    int res = 0;
    int photoCount = getPhotoCount();
    if (photoCount == 0) {
      res = R.string.ru_yell_no_photo_for_upload;
    } else if (isSticker) {
      if (!getAppSession().hasStickerRights()) {
        disableSticker();
      } else if (!canAddSticker) {
        res = R.string.ru_yell_no_sticker_rights;
        disableSticker();
      } else if (photoCount > 1) {
        res = R.string.ru_yell_can_add_only_one_sticker;
        resetSticker();
      } else if (getMainActivity().getLocation() == null) {
        res = R.string.ru_yell_no_location;
        resetSticker();
      }
    }
    return res != 0 ? getString(res) : null;
  }

  private void showOnlyOneStickerMessage() {
    getMainActivity().getUiController().showMessageById(R.string.ru_yell_can_add_only_one_sticker);
  }

  /**
   * Withdraws the option entirely, which hides the row; resetSticker below only switches the mode
   * off and keeps the option.
   */
  private void disableSticker() {
    canAddSticker = false;
    resetSticker();
  }

  private void resetSticker() {
    isSticker = false;
    updateStickerViews();
  }

  @Override
  public void onAddPhotoClick() {
    // Sticker mode allows at most one photo, so a second add is refused with a message.
    if (isSticker && getPhotoCount() > 0) {
      showOnlyOneStickerMessage();
    } else {
      super.onAddPhotoClick();
    }
  }

  @Override
  protected void bindCompany() {
    // Session rights are checked before the base binding; after it, isSticker is dropped if the
    // option is gone or two or more photos are present, for example after state with three photos
    // is restored.
    if (!getAppSession().hasStickerRights()) {
      canAddSticker = isSticker = false;
    }
    super.bindCompany();
    isSticker = isSticker && canAddSticker && getPhotoCount() < 2;
    updateStickerViews();
  }

  @Override
  protected void onOverlayClosed() {
    super.onOverlayClosed();
    updateStickerViews();
  }

  @Override
  protected void onOverlayShown() {
    super.onOverlayShown();
    // The sticker row is hidden while the photo overlay is shown; onOverlayClosed restores it
    // through updateStickerViews.
    setVisible(stickerLine, false);
  }

  @Override
  protected View buildContentView(PhotosResult result, ViewGroup parent) {
    ImageView image = (ImageView) CommonUtils.inflateLayoutInto(parent.getContext(), R.layout.ru_yell_result_icon_image,
        parent);
    image.setImageResource(R.drawable.ru_yell_ic_photo_white);
    return image;
  }

  @Override
  protected void onSaveCustomState(Bundle savedInstanceState) {
    super.onSaveCustomState(savedInstanceState);
    writeBoolean(savedInstanceState, CAN_ADD_STICKER_KEY, canAddSticker);
    // isSticker is stored only together with canAddSticker, so restored state never has the mode
    // on without the option.
    writeBoolean(savedInstanceState, IS_STICKER_KEY, canAddSticker && isSticker);
  }

  @Override
  protected void onRestoreCustomState(Bundle savedInstanceState, boolean retained) {
    super.onRestoreCustomState(savedInstanceState, retained);
    // An already-true canAddSticker is kept on a non-retained restore; otherwise the saved value
    // replaces it.
    if (!canAddSticker || retained) {
      canAddSticker = readBoolean(savedInstanceState, CAN_ADD_STICKER_KEY, retained);
    }
    isSticker = canAddSticker && readBoolean(savedInstanceState, IS_STICKER_KEY, false);
  }

  @Override
  protected void configureGallery(RecyclerView view) {
    // Column count is the usable width divided by the item size; a usable width of 990 pixels with
    // 300-pixel items gives 3 columns.
    int screenWidth = getMainActivity().getUiController().getScreenSize().width
        - CommonUtils.roundDipToPixels(getMainActivity(), 30);
    int itemWidth = CommonUtils.getDimensionPixelSize(getMainActivity(), R.dimen.ru_yell_form_gallery_item_size);
    view.setLayoutManager(new GridLayoutManager(getMainActivity(), screenWidth / itemWidth));
  }

  @Override
  protected void onEventArrived(Tag result) {
    // When isSponsored holds for the event and sticker mode is on, the option is withdrawn before
    // the base class handles the event.
    if (isSponsored(result) && isSticker) {
      canAddSticker = false;
    }
    super.onEventArrived(result);
  }

  @Override
  protected void onBeforeRequest() {
    super.onBeforeRequest();
    // The switch stays disabled until onAfterRequest, so the mode cannot change while a request
    // runs.
    stickerSwitch.setEnabled(false);
  }

  @Override
  protected void onAfterRequest() {
    super.onAfterRequest();
    stickerSwitch.setEnabled(true);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    stickerLine = findViewOrNull(R.id.ru_yell_sticker_line);
    stickerSwitch = findViewOrNull(R.id.ru_yell_sticker_switch);
    // The result is used without a null check, so the form layout must contain the switch.
    stickerSwitch.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    if (view == stickerSwitch) {
      // Turning the mode off is always allowed; turning it on is allowed only with zero or one
      // photo.
      if (isSticker || getPhotoCount() <= 1) {
        isSticker = !isSticker;
        updateStickerViews();
      } else {
        showOnlyOneStickerMessage();
      }
    }
  }

  @Override
  protected int getFormLayoutRes() {
    return R.layout.ru_yell_fragment_add_photos;
  }

  @Override
  protected void onSubmit() {
    ApiRequest request = new ApiRequest(ApiMethod.ADD_PHOTOS).addLongParam("company_id", companyInfo.id);
    // Without authentication the sticker option is withdrawn and a login prompt shows; nothing is
    // uploaded.
    if (!getAppSession().applyAuth(request)) {
      disableSticker();
      showLoginRequired();
    } else {
      if (isSticker) {
        // If the option was withdrawn after validation, for example by a sponsored event, the mode
        // is cleared and this submit ends without an upload.
        if (!canAddSticker) {
          resetSticker();
          return;
        }
        request.addParam("is_sticker", "1");
        // validateInput has already refused a null location for sticker uploads.
        request.withLatLng(getMainActivity().getLocation());
      }
      getMainActivity().getAnalytics().trackCompanyEvent("AddPhoto", companyInfo);
      uploadPhotos(request, getPhotosWithUri());
    }
  }

  @Override
  protected boolean isValidResult(Object result) {
    return result instanceof PhotosResult;
  }
}
