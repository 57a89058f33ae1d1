/*
 * Shows push-update results inside an AlertDialog held as the task's referent: PushLoadTask routes
 * a pending update to a contest prompt, an error to an error message and an empty result to a
 * no-contests notice. Each outcome hides the load spinner, sets title and message text and
 * relabels the negative button to close. When the prompt has no message body, the positive button
 * is shown and tagged with the push payload, which DialogDismissListener opens as a URL when
 * pressed. The owning MainActivity supplies the context, the menu badge and the record that the
 * push was seen.
 */
package com.evrevo.yell.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.widget.Button;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.model.push.PushDetails;
import com.evrevo.yell.model.push.PushType;

public class DialogLoadTask extends PushLoadTask {

    public DialogLoadTask(AlertDialog dialog, ApiRequest request) {
        super(dialog, request);
    }

    /**
     * Null when the dialog is null or its owner is not a MainActivity, which also skips badge
     * updates and seen-marking.
     */
    protected MainActivity getDialogActivity(AlertDialog dialog) {
        Activity ownerActivity = dialog != null ? dialog.getOwnerActivity() : null;
        return ownerActivity instanceof MainActivity ? (MainActivity) ownerActivity : null;
    }

    private void showTextMessage(AlertDialog dialog, String message) {
        CommonUtils.setVisible(dialog.findViewById(R.id.ru_yell_load_spinner), false);
        dialog.setMessage(message);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.ru_yell_close);
    }

    private void showResourceMessage(AlertDialog dialog, @StringRes int messageRes) {
        String message = dialog.getContext().getString(messageRes);
        showTextMessage(dialog, message);
    }

    /**
     * The error's own text is not shown; every failure gets the generic load error message.
     */
    protected void showError(TaskError error, AlertDialog dialog) {
        dialog.setTitle(R.string.ru_yell_error);
        showResourceMessage(dialog, R.string.ru_yell_load_error);
    }

    protected void showContestPrompt(@NonNull PushDetails pushDetails, @NonNull AlertDialog dialog) {
        dialog.setTitle(R.string.ru_yell_yn_new_contest);
        // A blank title becomes an empty string so the message text never contains null.
        String title = CommonUtils.isBlank(pushDetails.title) ? "" : pushDetails.title;
        // Without a body the title alone is shown and the positive button carries the payload;
        // with a body the title and body are separated by a blank line and the positive button is
        // left as it was.
        if (CommonUtils.isBlank(pushDetails.message)) {
            showTextMessage(dialog, title);
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTag(pushDetails.payload);
            CommonUtils.setVisible(positiveButton, true);
        } else {
            String message = title + "\n\n" + pushDetails.message;
            showTextMessage(dialog, message);
        }
        // Marked as seen with the push's added time only when the owner is a MainActivity.
        MainActivity activity = getDialogActivity(dialog);
        if (activity != null) {
            PushHelper.markPushSeen(PushType.START_CONTEST, pushDetails.addedTime, activity);
        }
    }

    protected void showNoContests(@NonNull AlertDialog dialog) {
        // A cancelled task dismisses the dialog instead of reporting that there are no contests.
        if (isCancelled()) {
            dialog.dismiss();
        } else {
            dialog.setTitle(R.string.ru_yell_notification);
            showResourceMessage(dialog, R.string.ru_yell_no_contests);
        }
    }

    @Override
    protected MainActivity getActivity(@NonNull Object ref) {
        return getDialogActivity((AlertDialog) ref);
    }

    @Override
    protected void handleUpdate(@NonNull PushDetails update, @NonNull Object ref) {
        showContestPrompt(update, (AlertDialog) ref);
    }

    @Override
    protected void handleResult(TaskError error, @NonNull Object ref) {
        showError(error, (AlertDialog) ref);
    }

    @Override
    protected void onNoUpdates(@NonNull Object ref) {
        showNoContests((AlertDialog) ref);
    }

    /**
     * True while the task still holds its dialog referent; it does not ask the dialog whether it
     * is on screen.
     */
    public boolean isDialogShowing() {
        return (AlertDialog) getReferent() != null;
    }

    public static class DialogDismissListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            final AlertDialog alertDialog = (AlertDialog) dialog;
            // Within these tasks only showContestPrompt sets a tag, on the positive button, so
            // other buttons just dismiss.
            Object tag = alertDialog.getButton(which).getTag();
            Activity activity = alertDialog.getOwnerActivity();
            alertDialog.dismiss();
            // The owner activity is read before dismissing, and the URL opens only when that
            // activity exists and the tag is a String.
            if (activity != null && tag instanceof String) {
                CommonUtils.openUrl((String) tag, activity);
            }
        }

    }

}
