/*
 * Parses a push summary reply and dispatches it to hooks that subclasses implement for their own
 * referent type. A summary first updates the menu badge on the referent's MainActivity, then a
 * pending update goes to handleUpdate; a null summary, or one without an update, goes to
 * onNoUpdates. onError sends a real error to handleResult and a null error to onNoUpdates. Each
 * hook is skipped once the referent is released, and the referent's activity also serves as the
 * task's context.
 */
package com.evrevo.yell.remote;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.model.push.PushDetails;
import com.evrevo.yell.model.push.PushSummary;

import org.json.JSONObject;

abstract class PushLoadTask<Ref> extends PooledApiTask {

    protected PushLoadTask(Object ref, ApiRequest request) {
        super(ref, request);
    }

    protected abstract void handleUpdate(@NonNull PushDetails update, @NonNull Ref ref);

    protected abstract void handleResult(TaskError error, @NonNull Ref ref);

    protected abstract MainActivity getActivity(@NonNull Ref ref);

    protected abstract void onNoUpdates(@NonNull Ref ref);

    protected PushSummary parsePush(JSONObject result) {
        return PushSummary.parse(result);
    }

    @Override
    protected Object parseData(JSONObject json) {
        return parsePush(json);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onError(TaskError error) {
        Ref ref = (Ref) getReferent();
        if (ref != null) {
            if (error != null) {
                handleResult(error, ref);
            } else {
                onNoUpdates(ref);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onSuccess(Object result) {
        // A null result is passed on and ends in onNoUpdates.
        PushSummary push = (PushSummary) result;
        handlePush(push);
    }

    @SuppressWarnings("unchecked")
    protected void handlePush(@Nullable PushSummary push) {
        Ref ref = (Ref) getReferent();
        if (ref != null) {
            boolean handled = false;
            if (push != null) {
                MainActivity activity = getActivity(ref);
                if (activity != null) {
                    // The badge count is applied even when there is no update to show.
                    activity.getScreenController().setMenuBadge(push.count);
                }
                if (push.update != null) {
                    handleUpdate(push.update, ref);
                    handled = true;
                }
            }
            if (!handled) {
                onNoUpdates(ref);
            }
        }
    }

    @Override
    protected String handleCancel() {
        return "LOAD PUSH UPDATES";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Context contextOf(Object ref) {
        return getActivity((Ref) ref);
    }

}
