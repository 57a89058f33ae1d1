/*
 * Reads a user from a JSON object. fromJson builds one only when the object is present and has
 * non-null id and name. Both it and fillWithJson use fillFromJson, but fillWithJson refills an
 * existing instance, including subclasses, without those checks. Image addresses that lack an http
 * or https prefix are cleared to null.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.Util;

import org.json.JSONObject;

public class User extends NamedEntity {
    public String avatar;
    public String photo;
    public boolean isElite;
    public boolean isVip;
    public boolean gender;
    public long homeRegionId;


    public void fillWithJson(final JSONObject jo) {
        fillFromJson(this, jo);
    }

    /**
     * Returns null for a null reference, for JSONObject.NULL, or for an object whose id or name is
     * missing or JSON null.
     */
    public static User fromJson(final JSONObject jo) {
        User u = null;
        if(jo != null && !JSONObject.NULL.equals(jo)){
            if(!jo.isNull("id") && !jo.isNull("name")){
                u = new User();
                fillFromJson(u, jo);
            }
        }
        return u;
    }

    /**
     * Missing keys fall back to the org.json defaults: 0 for ids, false for flags, and an empty
     * string for text fields.
     */
    protected static void fillFromJson(final User u, final JSONObject jo) {
        u.id = jo.optLong("id");
        u.name = jo.optString("name");
        u.avatar = jo.optString("avatar");
        u.photo= jo.optString("avatar_big");
        u.isElite = jo.optBoolean("elite");
        u.isVip = jo.optBoolean("elite_vip");
        u.homeRegionId = jo.optLong("edition_id");
        // Only a gender value of 1 gives true; 0, 2 or a missing value give false.
        u.gender = jo.optInt("gender", 0) == 1;
        if(!Util.isBlank(u.avatar) && !u.avatar.startsWith("http://") && !u.avatar.startsWith("https://")) u.avatar = null;
        if(!Util.isBlank(u.photo) && !u.photo.startsWith("http://") && !u.photo.startsWith("https://")) u.photo= null;
    }
}
