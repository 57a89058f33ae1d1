/*
 * Static helpers that build and send push-notification requests for MainActivity. Each reads the
 * GCM registration id from the UI controller and applies auth from the account store.
 * registerPushTokens builds a PUSH_REGISTER request and passes it to sendPushToken. markPushSeen
 * sends PUSH_SEEN through addDeviceToken. Both send methods start the task with execute(), and
 * sending never blocks the caller.
 */
package com.evrevo.yell.remote;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.model.push.PushType;
import com.evrevo.yell.model.user.UserSummary;

public class PushHelper {

    public static void registerPushTokens(MainActivity activity) {
        String deviceToken = activity.getUiController().getGcmRegistrationId();
        // With no device token, nothing is registered and no request is sent.
        if (!CommonUtils.isBlank(deviceToken)) {
            // Accounts that are not Default register every PushType. Default accounts register
            // only the list from getSortedTypes.
            PushType[] nodes = activity.getAccountStore().getUserStatus() != UserSummary.AccountType.Default ? PushType.values() : PushType.getSortedTypes();
            StringBuilder pushTypes = new StringBuilder();
            for (PushType pushType : nodes) {
                // A comma goes before each code, and substring(1) then drops the first one. For
                // example, codes 1 and 3 give ",1,3", which becomes "1,3".
                pushTypes.append(",").append(pushType.typeCode);
            }
            ApiRequest request = new ApiRequest(ApiMethod.PUSH_REGISTER)
                    .addParam("type", pushTypes.substring(1));
            activity.getAccountStore().applyAuth(request);
            // The device token is added to the request inside sendPushToken, not here.
            sendPushToken(deviceToken, request, activity);
        }
    }

    /**
     * @param ptype            PushType
     * @param lastCheckedMilis milliseconds value
     */
    public static void markPushSeen(PushType ptype, long lastCheckedMilis, MainActivity activity) {
        ApiRequest request = new ApiRequest(ApiMethod.PUSH_SEEN)
                .addLongParam("last_checked", lastCheckedMilis / 1000);
        addDeviceToken(request, activity);
        PushStatusTask task = new PushStatusTask(activity, request, ptype);
        task.execute();
    }

    /**
     * @param request ApiRequest
     * @param context MainActivity
     */
    public static void addDeviceToken(ApiRequest request, MainActivity context) {
        // Auth is always applied. The device token is added only when one exists, so a PUSH_SEEN
        // request can go out without it.
        context.getAccountStore().applyAuth(request);
        String deviceToken = context.getUiController().getGcmRegistrationId();
        if (!CommonUtils.isBlank(deviceToken)) {
            request.addParam("device_token", deviceToken);
        }

    }

    /**
     * @param request       : ApiRequest
     * @param context       : MainActivity
     * @param useEditioneId : boolean
     */
    public static void addLocation(ApiRequest request, MainActivity context, boolean useEditioneId) {
        LatLng latLng = context.getLocation();
        // A known location always wins. The edition id is a fallback used only when there is no
        // location, useEditioneId is true and the id is positive. Otherwise the request gets no
        // location parameter.
        if (null != latLng) {
            request.withLatLng(latLng);
        } else if (useEditioneId) {
            long editionId = context.getEditionId();
            if (editionId > 0) {
                request.addLongParam("edition_id", editionId);
            }
        }
    }

    /**
     * @param deviceToken : String
     * @param request     : ApiRequest
     * @param context     : MainActivity
     */
    public static void sendPushToken(String deviceToken, ApiRequest request, MainActivity context) {
        // With no network, the request is not sent, only logged, and it is not retried.
        if (CommonUtils.isNetworkConnected(context)) {
            PushNotificationRequest task = new PushNotificationRequest(context,
                    request.addParam("device_token", deviceToken));
            task.execute();
        } else {
            CommonUtils.logErrorByTag("PushNotificationRequestSender", "FAILED : NO CONNECTION");
        }
    }

}
