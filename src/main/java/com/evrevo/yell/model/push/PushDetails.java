package com.evrevo.yell.model.push;

import com.evrevo.common.ArrayUtils;

import org.json.JSONObject;

/** Push notification with a potential action */
public class PushDetails extends AbstractPush {

    /**
     * Title of the notification.
     */
    public String title;

    /**
     * An additional payload for some notification types:
     * <ul>
     * <li>For {@link PushType#APP_UPDATE} contains name of the version to download</li>
     * <li>For {@link PushType#START_CONTEST} contains a URL</li>
     * <li>For other types is {@code null}</li>
     * </ul>
     */
    public String payload;

    public static PushDetails parse(JSONObject json) {
        if (isInvalid(json)) {
            return null;
        }
        PushDetails details = new PushDetails();
        fillFromJson(details, json);
        details.title = ArrayUtils.getString(json, "title_value", true);
        if (details.type == PushType.APP_UPDATE) {
            details.payload = ArrayUtils.getString(json, "version");
        } else if (details.type == PushType.START_CONTEST) {
            details.payload = ArrayUtils.getString(json, "url");
        }
        return details;
    }
}
