/*
 * Handles an app-update push for MainActivity by showing a dialog and then reporting the push as
 * seen. The parent PushLoadTask's hooks pass in a plain Object, and each override here casts it to
 * MainActivity, so the reference given to this task must be a MainActivity. Only handleUpdate does
 * visible work. handleResult and onNoUpdates end in empty methods.
 */
package com.evrevo.yell.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.model.push.PushDetails;
import com.evrevo.yell.model.push.PushType;

public class AppUpdateRequest extends PushLoadTask {

    /**
     * @param context : MainActivity
     * @param request : ApiRequest
     */
    public AppUpdateRequest(MainActivity context, ApiRequest request) {
        super(context, request);
    }

    /**
     * @param context : MainActivity
     * @return MainActivity
     */
    protected MainActivity getActivityFor(MainActivity context) {
        return context;
    }

    /**
     * @param taskError : TaskError
     * @param context   : MainActivity
     */
    protected void onResultNoop(TaskError taskError, MainActivity context) {
    }

    /**
     * Results are ignored here. The dialog is driven by handleUpdate instead.
     */
    @Override
    protected void handleResult(TaskError taskError, Object o) {
        onResultNoop(taskError, (MainActivity) o);
    }

    /**
     * @param pushDetails PushDetails
     * @param context     MainActivity
     */
    protected void showUpdateDialog(PushDetails pushDetails, MainActivity context) {
        // The payload takes priority and the title is the fallback. For example, a blank payload
        // with title "2.1" gives "2.1". If both are blank, no dialog is shown and the push is not
        // marked seen.
        String version = CommonUtils.isBlank(pushDetails.payload) ? pushDetails.title : pushDetails.payload;
        if (!CommonUtils.isBlank(version)) {
            // If the announced version equals the installed version name, the dialog only confirms
            // the install, with just the OK button. Otherwise the title names the new version and
            // an update button is added.
            boolean isSameVersion = version.equals(CommonUtils.getAppVersionName(context));
            AlertDialog.Builder dialog = new AlertDialog.Builder(context)
                    .setTitle(isSameVersion ? context.getString(R.string.ru_yell_app_new_installed) :
                            context.getString(R.string.ru_yell_yn_appupdate, version))
                    .setMessage(CommonUtils.isBlank(pushDetails.message) ? "" : pushDetails.message)
                    .setNeutralButton(R.string.ru_yell_ok, null);
            if (!isSameVersion) {
                dialog = dialog.setPositiveButton(R.string.ru_yell_update_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The context is read from the dialog itself rather than taken from the
                        // enclosing method, so the click handler holds no reference to the
                        // activity.
                        Context context = ((AlertDialog) dialog).getContext();
                        dialog.dismiss();
                        CommonUtils.openGooglePlay(context);
                    }
                });
            }
            dialog.create().show();
            // This runs right after show() and does not wait for the user, so the push is marked
            // seen even if the dialog is dismissed without action. The seen time is the push's own
            // addedTime, not the current time.
            PushHelper.markPushSeen(PushType.APP_UPDATE, pushDetails.addedTime, context);
        }
    }

    @Override
    protected void handleUpdate(PushDetails pushDetails, Object o) {
        showUpdateDialog(pushDetails, (MainActivity) o);
    }

    /**
     * @param context MainActivity
     */
    protected void onAfterResult(MainActivity context) {
    }

    @Override
    protected MainActivity getActivity(Object o) {
        return getActivityFor((MainActivity) o);
    }

    @Override
    protected void onNoUpdates(Object o) {
        onAfterResult((MainActivity) o);
    }

}
