/*
 * Builds a feed entry from one JSON object. The shared type, time and message come from
 * AbstractPush, and then the read flag, id and image are added.
 */
package com.evrevo.yell.model.push;

import com.evrevo.common.ArrayUtils;

import org.json.JSONObject;

/** A push notification entry */
public class PushNotification extends AbstractPush {
    public boolean isNew;
    /** Push identifier */
    public long id;
    /** URL to an image */
    public String image;

    public static PushNotification parse(JSONObject obj) {

        // An object with no "type", or with a type code that matches no PushType, gives null
        // instead of an entry.
        if (isInvalid(obj)) {
            return null;
        }

        PushNotification item = new PushNotification();
        fillFromJson(item, obj);

        item.isNew = obj.optBoolean("is_new");
        item.id = obj.optLong("id");
        item.image = ArrayUtils.getString(obj, "image");

        return item;
    }
}
