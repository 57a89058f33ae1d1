package com.evrevo.yell.model.push;

import com.evrevo.common.ArrayUtils;

import org.json.JSONObject;

abstract class AbstractPush {

    /** Identifies the notification type */
    public PushType type;
    /** UNIX timestamp in milliseconds */
    public long addedTime;
    /** Message text of the notification */
    public String message;

    private static PushType parseType(JSONObject json) {
        int typeId = json.optInt("type");
        return PushType.fromCode(typeId);
    }

    protected static void fillFromJson(AbstractPush target, JSONObject obj) {
        target.type = parseType(obj);
        target.addedTime = 1000L * obj.optLong("added");
        target.message = ArrayUtils.getString(obj, "message");
    }

    /** Returns {@code true} if the JSON data has no known {@link #type} */
    public static boolean isInvalid(JSONObject obj) {
        return ArrayUtils.isNull(obj, "type") || parseType(obj) == null;
    }
}
