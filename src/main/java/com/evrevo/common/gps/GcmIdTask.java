/*
 * Fetches a Google Cloud Messaging registration token and hands it to MainActivity. The work runs
 * on the static two-thread pool that ActivityTask supplies. collect is called from doInBackground
 * and reads the sender ID from string resources. deliver follows only when the token is non-null
 * and the activity is still reachable.
 */
package com.evrevo.common.gps;

import com.google.android.gms.iid.InstanceID;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;

public class GcmIdTask extends ActivityTask<MainActivity, String> {

    public GcmIdTask(MainActivity activity) {
        super(activity);
    }

    @Override
    protected String collect(MainActivity with) {
        String regId = null;
        // Any Throwable is logged and turns into a null token, which ActivityTask.onPostExecute
        // drops instead of delivering.
        try {
            regId = InstanceID.getInstance(with)
                    .getToken(with.getString(R.string.ru_yell_gcm_sender_id), "GCM");
        } catch (Throwable t) {
            CommonUtils.logErrorWithThrowable(this, t, "Can't collect Google Cloud Messaging ID");
        }
        return regId;
    }

    @Override
    protected void deliver(String result, MainActivity with) {
        with.onGcmIdReceived(result);
    }
}
