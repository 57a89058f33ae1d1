// Stand-in for Google Play services: com.google.android.gms.iid.InstanceID. An app install gets a
// random id kept in its preferences; a token joins that id with a hash of the app, the sender
// (authorized entity) and the scope, so each sender and app get their own token.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static InstanceID instance;

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context.getApplicationContext());
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        String grant = context.getPackageName() + "|" + authorizedEntity + "|" + scope;
        return id + ":" + Integer.toHexString(grant.hashCode());
    }
}
