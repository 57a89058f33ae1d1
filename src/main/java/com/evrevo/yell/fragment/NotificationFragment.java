/*
 * Adds a request-and-result flow on top of the phone form: a successful result shows a
 * notification dialog, and dismissing any dialog this class shows triggers the activity's back
 * action. State handed to onRestoreCustomState is kept until the next onResume, which calls
 * restoreForm and then drops it; applySavedState, which subclasses call, refills the fields from
 * it. Once the notification has been shown, the form no longer reports unsaved data.
 */
package com.evrevo.yell.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.remote.RequestListener;

public abstract class NotificationFragment extends PhoneFormFragment
	implements DialogInterface.OnDismissListener, RequestListener {
	private Bundle savedState;
	private boolean notificationShown;
	
	protected NotificationFragment(int layoutId, String codeKey, String numberKey) {
		super(layoutId, codeKey, numberKey);
	}
	
	protected final void applySavedState() {
		// Nothing is restored when no bundle is held, including after onResume has cleared it.
		if (!CommonUtils.isBundleEmpty(savedState)) {
			restoreActiveState(savedState);
			restoreExtras(savedState);
			// Validate the restored phone fields
			validateInput();
		}
	}
	
	@Override
	protected void onRestoreCustomState(Bundle savedState, boolean initial) {
		super.onRestoreCustomState(savedState, initial);
		// Only the first non-null state is copied; later restores are ignored while one is still
		// held.
		if (CommonUtils.isBundleEmpty(this.savedState) && (savedState != null)) {
			this.savedState = new Bundle(savedState);
		}
	}
	
	@Override
	protected boolean isSubmitAllowed() {
		// Always false here, so the form's generic submit is not allowed for these screens.
		return false;
	}
	
	@Override
	protected final boolean hasUnsavedData() {
		return !notificationShown && (super.hasUnsavedData() || hasChanges());
	}
	
	protected abstract boolean hasChanges();
	
	protected abstract void restoreForm();
	
	@Override
	public final void onRequestError(TaskError error) {
		// Errors that arrive after the fragment is detached are dropped.
		if ((error != null) && isAdded()) {
			handleError(error);
		}
	}
	
	protected abstract void handleError(TaskError error);
	
	@Override
	public void onRequestSuccess(Object result) {
		if (isAdded()) {
			if (isSuccess(result)) {
				// finishRequest runs before the flag is set and the dialog shown, so the form
				// leaves its request state first.
				finishRequest(false);
				notificationShown = true;
				showDialog(R.string.ru_yell_notification, getMessage(result));
			} else {
				// A result that the subclass rejects is handled through the same path as a load
				// error.
				onRequestError(TaskError.LOAD_ERROR);
			}
		}
	}
	
	protected abstract boolean isSuccess(Object result);
	
	protected abstract String getMessage(Object result);
	
	protected final void showMessage(int message) {
		showErrorMessage(getString(message));
	}
	
	protected final void showErrorMessage(String message) {
		// Loading is stopped before the error dialog is shown.
		stopLoading();
		showDialog(R.string.ru_yell_error, message);
	}

	@Override
	public final void onResume() {
		super.onResume();
		restoreForm();
		savedState = null;
	}
	
	private void showDialog(int title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(getMainActivity())
			.setTitle(title).setMessage(message).setNeutralButton(R.string.ru_yell_ok, null).create();
		dialog.setOnDismissListener(this);
		getMainActivity().getUiController().showDialog(dialog);
	}

	@Override
	protected final boolean isPhoneOptional() {
		return false;
	}
	
	@Override
	public final void onDismiss(DialogInterface dialog) {
		// When the fragment is no longer added, the dialog's owner activity is used if it is a
		// MainActivity; otherwise nothing happens.
		MainActivity activity = isAdded() ? getMainActivity() : null;
		if (activity == null) {
			activity = ((AlertDialog) dialog).getOwnerActivity() instanceof MainActivity
				? (MainActivity) ((AlertDialog) dialog).getOwnerActivity() : null;
		}
		if (activity != null) {
			activity.onBackPressed();
		}
	}
	
	protected abstract void restoreExtras(Bundle savedState);
}
