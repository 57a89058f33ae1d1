/*
 * Shared logic for input forms. Submitting from the action button or the send menu item runs
 * validateInput. On success the input is reset and onInputValid takes over. Subclasses start
 * network work with executeRequest, which locks the form through startLoading, cancels any earlier
 * running request, shows the spinner and stores the new task. They later call finishRequest to
 * hide the spinner and, when asked, unlock the form. Back presses ask for confirmation while
 * hasUnsavedData is true, and destroying the view resets input and cancels the request.
 */
package com.evrevo.yell.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.yell.R;
import com.evrevo.yell.remote.ApiLoaderTask;

/**
 * Базовый класс для форм приложения.
 */
public abstract class FormFragment extends BaseFragment implements View.OnClickListener {
  /**
   * Spinner looked up in onActivityCreated; it stays null when the layout has none, which is why
   * show and hide check it.
   */
  private ProgressBar progressBar;
  /**
   * Button whose clicks submit the form; null when getActionButtonId returns 0 or the view is not
   * found.
   */
  private View actionButton;
  /**
   * Last task started by executeRequest, kept so that a new request or view destruction can cancel
   * it.
   */
  private ApiLoaderTask<?> request;

  protected final void saveTextField(Bundle outState, String key, TextView field) {
    writeString(outState, key, CommonUtils.getTextString(field, true));
  }

  protected final void setViewEnabled(TextView field, boolean enabled) {
    CommonUtils.setViewEnabled(field, enabled);
  }

  /**
   * Cancels only while the stored task is still running; a finished one is left as it is.
   */
  private void cancelRequest() {
    if (isRequestRunning()) {
      request.cancel();
    }
  }

  /**
   * Always hides the progress bar. Only a true argument also runs stopLoading, which unlocks the
   * form again.
   */
  protected final void finishRequest(boolean unlockForm) {
    hideProgress();
    if (unlockForm) {
      stopLoading();
    }
  }

  protected final boolean isFieldEmpty(EditText textView) {
    // Text that is blank per CommonUtils.isBlank, such as spaces only, counts as empty.
    String value = CommonUtils.getTextString(textView, true);
    return CommonUtils.isBlank(value);
  }

  protected final boolean validateNotEmpty(EditText field, TextView errorView) {
    return validateNotEmpty(field, errorView, false);
  }

  /**
   * With reset true the error is cleared and true is returned without looking at the field.
   * Otherwise an empty field is selected, shows the empty-field message and yields false, and a
   * filled field is unselected with its error cleared.
   */
  protected final boolean validateNotEmpty(EditText field, TextView errorView, boolean reset) {
    boolean validated = true;
    if (reset) {
      errorView.setText("");
      field.setSelected(false);
    } else if (isFieldEmpty(field)) {
      field.setSelected(true);

      errorView.setText(R.string.ru_yell_empty_field_error);
      validated = false;
    } else {
      field.setSelected(false);
      errorView.setText("");
    }
    return validated;
  }

  protected final boolean validateEmail(EditText field, TextView errorView) {
    return validateEmail(field, errorView, false);
  }

  /**
   * Emptiness is checked before the format, so whitespace-only text gets the empty-field message,
   * not the format one. Reset true clears the error and returns true unchecked.
   */
  protected final boolean validateEmail(EditText field, TextView errorView, boolean reset) {
    boolean validated = true;
    if (reset) {
      field.setSelected(false);
      errorView.setText("");
    } else {
      int errorId;
      if (isFieldEmpty(field)) {
        errorId = R.string.ru_yell_empty_field_error;
      } else if (!Patterns.EMAIL_ADDRESS.matcher(field.getText()).matches()) {
        errorId = R.string.ru_yell_wrong_email_format;
      } else {
        // 0 stands for no error because Android resource ids are never 0.
        errorId = 0;
      }
      if (errorId != 0) {
        field.setSelected(true);
        errorView.setText(errorId);
        validated = false;
      } else {
        field.setSelected(false);
        errorView.setText("");
      }
    }
    return validated;
  }

  protected final boolean executeRequest(ApiLoaderTask<?> request) {
    boolean executed;
    // The form is locked before the network check, so the no-network branch has to undo it. A
    // still running earlier request is cancelled before the new one replaces it.
    startLoading();
    cancelRequest();
    if (CommonUtils.isNetworkConnected(getMainActivity())) {
      showProgress();
      // Stored before execute so that isRequestRunning and cancelRequest see the new task.
      this.request = request;
      request.execute();
      executed = true;
    } else {
      // finishRequest(true) hides the spinner and calls stopLoading, which undoes the startLoading
      // above and re-enables the action button.
      finishRequest(true);
      getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
      executed = false;
    }
    // True only when the request was started; on false the form is already unlocked and the
    // no-internet message shown.
    return executed;
  }

  /**
   * Called by submit after validation passed and the input was reset.
   */
  protected abstract void onInputValid();

  /**
   * Run by startLoading before the action button is disabled.
   */
  protected abstract void onBeforeRequest();

  /**
   * Run by stopLoading before the action button is enabled again.
   */
  protected abstract void onAfterRequest();

  /**
   * Called on a successful submit and again in onDestroyView.
   */
  protected abstract void resetInput();

  /**
   * Must return null or an empty string for valid input, else the message that submit shows.
   */
  protected abstract String validateInput();

  @Override
  public boolean hasSearchField() {
    return false;
  }

  @Override
  public boolean hasNavigationDrawer() {
    return false;
  }

  @Override
  public boolean handleBackPressed() {
    // While unsaved data exists the back press is consumed and a dialog asks. Leaving closes the
    // form through LeaveConfirmListener; staying only dismisses the dialog.
    if (hasUnsavedData()) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(getMainActivity())
              .setMessage(R.string.ru_yell_have_unsaved_data)
              .setPositiveButton(R.string.ru_yell_leave_anyway, new LeaveConfirmListener(this))
              .setNegativeButton(R.string.ru_yell_stay_here, null);
      getMainActivity().getUiController().showDialog(dialog);
      return true;
    }
    return super.handleBackPressed();
  }

  /**
   * Reaches the form through WeakRefHolder, whose referent may be null by the time of the click.
   * After closing the form, if it is still there, the reference is cleared.
   */
  private static class LeaveConfirmListener extends WeakRefHolder<FormFragment>
          implements DialogInterface.OnClickListener {
    LeaveConfirmListener(FormFragment form) {
      super(form);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      FormFragment form = getReferent();
      if (form != null) {
        form.popFragment();
      }
      clear();
    }
  }

  /**
   * 0 means the form has no action button.
   */
  protected int getActionButtonId() {
    return 0;
  }

  protected boolean isSendMenuEnabled() {
    return false;
  }

  /**
   * Subclasses return the send item so that onCreateOptionsMenu can enable it from
   * isSendMenuEnabled; null leaves the menu untouched.
   */
  protected MenuItem findSendMenuItem(Menu menu) {
    return null;
  }

  /**
   * When false, submit drops validation errors without showing them.
   */
  protected boolean isSubmitAllowed() {
    return true;
  }

  protected boolean hasUnsavedData() {
    return false;
  }

  protected void popFragment() {
    getMainActivity().getScreenController().closeWithResult(null);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    progressBar = (ProgressBar) findViewOrNull(R.id.ru_yell_load_spinner);

    int id = getActionButtonId();
    actionButton = id == 0 ? null : findViewOrNull(id);
    if (actionButton != null) {
      actionButton.setOnClickListener(this);
    }
    // Hidden last so that every form starts without a visible spinner.
    hideProgress();
  }

  @Override
  public void onClick(View view) {
    // Only the action button submits; any other view reaching this listener is ignored.
    if (actionButton != null && view == actionButton) {
      submit();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    MenuItem sendItem = findSendMenuItem(menu);
    if (sendItem != null) {
      sendItem.setEnabled(isSendMenuEnabled());
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public void onDestroyView() {
    // The input is reset and a running request cancelled before the view is torn down.
    resetInput();
    cancelRequest();
    super.onDestroyView();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The send item in the action bar submits just like the action button.
    if (id == R.id.ru_yell_abar_form_send) {
      submit();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * With no validation error the input is reset and onInputValid runs. An error is shown as a
   * message only when isSubmitAllowed returns true.
   */
  protected final void submit() {
    String error = validateInput();
    if (TextUtils.isEmpty(error)) {
      resetInput();
      onInputValid();
    } else if (isSubmitAllowed()) {
      getMainActivity().getUiController().showMessage(error);
    }
  }

  /**
   * Invalidating the options menu makes onCreateOptionsMenu run again, so the send item's enabled
   * state follows isSendMenuEnabled for the new loading state.
   */
  protected final void startLoading() {
    onBeforeRequest();
    if (actionButton != null) {
      actionButton.setEnabled(false);
    }
    updateActionBar();
  }

  protected final void stopLoading() {
    onAfterRequest();
    if (actionButton != null) {
      actionButton.setEnabled(true);
    }
    updateActionBar();
  }

  /**
   * Does nothing when there is no toolbar.
   */
  protected final void updateActionBar() {
    final ActionBar bar = getToolbar();
    if (bar != null) {
      bar.invalidateOptionsMenu();
    }
  }

  protected final void showActionBar() {
    final ActionBar bar = getToolbar();
    if (bar != null) {
      // isShowing is checked first, so repeated calls change nothing.
      if (!bar.isShowing()) {
        bar.show();
      }
    }
  }

  protected final void hideActionBar() {
    final ActionBar bar = getToolbar();
    if (bar != null) {
      if (bar.isShowing()) {
        bar.hide();
      }
    }
  }

  protected final void showProgress() {
    if (progressBar != null) {
      setVisible(progressBar, true);
    }
  }

  protected final void hideProgress() {
    if (progressBar != null) {
      setVisible(progressBar, false);
    }
  }

  protected final boolean isRequestRunning() {
    return CommonUtils.isTaskRunning(request);
  }
}
