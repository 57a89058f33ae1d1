/*
 * Check-in form for one company that sends an optional comment as an ADD_CHECKIN request through
 * CheckinRequest and lets the result be shared. The comment survives recreation in two steps: the
 * field is saved to the bundle, restored into pendingComment, and copied back into the field by
 * bindCompany. Only results whose success flag is set count as valid. When both the company id and
 * the session user id are positive, hasResult tracks the check-in and broadcasts
 * CHECKIN_ADDED_ACTION. Several overrides only delegate to the base class.
 */
package com.evrevo.yell.fragment.add;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.R;
import com.evrevo.yell.model.CompanyUpdateResult;
import com.evrevo.yell.model.user.SocialAccount;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.CheckinRequest;
import com.evrevo.yell.social.SocialSharer.ShareTarget;

public class CheckinFragment extends BaseAddFragment<CompanyUpdateResult> {

  /**
   * Broadcast sent after a check-in is added; the intent carries no extras.
   */
  public static final String CHECKIN_ADDED_ACTION = CheckinFragment.class.getName() + "_checkin_added";
  private static final String CHECKIN_COMMENT_KEY = CheckinFragment.class.getName() + "_checkin_comment";

  private EditText commentField;

  /**
   * Comment restored from saved state, waiting to be put into the field by bindCompany.
   */
  private String pendingComment;

  @Override
  protected String getShareDescriptorText(CompanyUpdateResult result) {
    return getString(R.string.ru_yell_im_here) + " " + result.companyName;
  }

  @Override
  protected String getShareText(CompanyUpdateResult result) {
    String text = CommonUtils.getTextString(commentField, true);
    // Comments shorter than 3 characters are replaced by the descriptor text; for example, "ok"
    // gives the check-in phrase followed by the company name.
    return text == null || text.length() < 3 ? getShareDescriptorText(result) : text;
  }

  @Override
  protected boolean hasResult(CompanyUpdateResult result) {
    if (result.companyId > 0L && getAppSession().getUserId() > 0L) {
      getMainActivity().getAnalytics().trackCompanyEvent("AddedCheckin", companyInfo);
      BroadcastHelper.sendBroadcast(getMainActivity(), new Intent(CHECKIN_ADDED_ACTION));
    }
    // Returns false on every path, after tracking and broadcasting only when both ids are
    // positive.
    return false;
  }

  @Override
  public int getTitleRes() {
    return R.string.ru_yell_checkin;
  }

  @Override
  public String getTitle() {
    return "Checkin";
  }

  @Override
  protected int getHeaderIconRes() {
    return R.drawable.ru_yell_ic_checkin_blue;
  }

  @Override
  protected String validateInput() {
    // There is nothing to validate, because the comment is optional.
    return null;
  }

  @Override
  protected void resetInput() {
    CommonUtils.hideKeyboard(commentField);
  }

  @Override
  protected String getResultMessage(CompanyUpdateResult result) {
    return getString(R.string.ru_yell_checkin_successful);
  }

  @Override
  protected void bindCompany() {
    // Text the user has already typed takes priority over the restored comment; clearing
    // pendingComment ensures it is applied at most once.
    if (CommonUtils.isBlank(CommonUtils.getTextString(commentField, false))) {
      CommonUtils.setTextTrimmed(commentField, pendingComment);
    }
    pendingComment = null;

    super.bindCompany();
  }

  @Override
  protected boolean hasInput() {
    // A non-empty comment counts as input alongside whatever the base class checks.
    return super.hasInput() || !isFieldEmpty(commentField);
  }

  @Override
  protected View buildContentView(CompanyUpdateResult result, ViewGroup parent) {
    ImageView image = (ImageView) CommonUtils.inflateLayoutInto(parent.getContext(), R.layout.ru_yell_result_icon_image,
        parent);
    image.setImageResource(R.drawable.ru_yell_ic_checkin_white);
    return image;
  }

  @Override
  protected ShareTarget getShareDescriptor() {
    return ShareTarget.CHECKIN;
  }

  @Override
  protected String getShareUrl(CompanyUpdateResult result) {
    return result.link;
  }

  @Override
  protected String getVkText(CompanyUpdateResult result) {
    return result.companyName;
  }

  @Override
  protected void onSaveCustomState(Bundle savedInstanceState) {
    // The comment is written before the base state, while onRestoreCustomState reads the base
    // state first.
    writeString(savedInstanceState, CHECKIN_COMMENT_KEY, CommonUtils.getTextString(commentField, true));
    super.onSaveCustomState(savedInstanceState);
  }

  @Override
  protected void onRestoreCustomState(Bundle savedInstanceState, boolean retained) {
    super.onRestoreCustomState(savedInstanceState, retained);
    // A pending comment is replaced only for a retained fragment or when none is pending yet.
    if (retained || CommonUtils.isBlank(pendingComment)) {
      pendingComment = readString(savedInstanceState, CHECKIN_COMMENT_KEY, false);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    commentField = (EditText) findViewOrNull(R.id.ru_yell_checkin_comment_field);
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
  }

  @Override
  protected int getFormLayoutRes() {
    return R.layout.ru_yell_fragment_add_checkin;
  }

  @Override
  protected void onSubmit() {
    ApiRequest request = new ApiRequest(ApiMethod.ADD_CHECKIN).addLongParam("id", companyInfo.id);
    if (!getAppSession().applyAuth(request)) {
      showLoginRequired();
    } else {
      String comment = CommonUtils.getTextString(commentField, true);
      // A blank comment is left out of the request entirely.
      if (!CommonUtils.isBlank(comment)) {
        request.addParam("comment", comment);
      }
      getMainActivity().getAnalytics().trackCompanyEvent("AddCheckin", companyInfo);
      executeRequest(new CheckinRequest(this, request));
    }
  }

  @Override
  public void onRequestError(TaskError error) {
    // Errors that arrive after the fragment has been detached are ignored. Otherwise the request
    // is finished and the check-in save error string is passed to showTaskError.
    if (isAdded()) {
      finishRequest(true);
      showTaskError(error, R.string.ru_yell_checkin_save_error);
    }
  }

  @Override
  public boolean onUserUpdate(SocialAccount user) {
    return super.onUserUpdate(user);
  }

  @Override
  public void onShareCompleted(SocialNetwork network) {
    super.onShareCompleted(network);
  }

  @Override
  public void onShareClicked(SocialNetwork network) {
    super.onShareClicked(network);
  }

  @Override
  public void onRequestSuccess(Object result) {
    super.onRequestSuccess(result);
  }

  @Override
  public void onAuthResult(SocialNetwork network, TaskError error) {
    super.onAuthResult(network, error);
  }

  @Override
  public void onShareToggled(SocialNetwork network, boolean enabled) {
    super.onShareToggled(network, enabled);
  }

  @Override
  protected boolean isValidResult(Object result) {
    // A CompanyUpdateResult whose success flag is false is treated as invalid.
    return result instanceof CompanyUpdateResult && ((CompanyUpdateResult) result).success;
  }
}
