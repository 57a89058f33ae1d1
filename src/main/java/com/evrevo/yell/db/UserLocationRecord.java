/*
 * Holds one user location fix as a user_location row, built from a LatLng plus the current time,
 * time-zone offset and stored user id, or read back from a cursor. It converts to a JSON object
 * with lat, lon, time, zone and an optional user_id.
 */
package com.evrevo.yell.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.yell.PrefKey;

import java.util.Collection;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLocationRecord extends DbRecord {

    public UserLocationRecord(final Context context, final LatLng mPosition) {
        super(context);
        // Added after the super constructor has already stored the time, zone and user id.
        values.put("lat", mPosition.latitude);
        values.put("lon", mPosition.longitude);
    }

    public UserLocationRecord(final Cursor cursor) {
        super(cursor);
    }

    public static int deleteUserLocations(final Collection<Long> ids, final SQLiteDatabase database) {
        return deleteByIds(ids, database, "user_location");
    }

    public static Cursor queryUserLocations(final SQLiteDatabase database) {
        return queryRecentRows(database, "user_location", "time_stamp");
    }

    @Override
    protected String getTableName() {
        return "user_location";
    }

    @Override
    protected void populateFromContext(final Context context) {
        final long time = System.currentTimeMillis();
        // Milliseconds become whole seconds, e.g. 1700000123456 becomes 1700000123.
        values.put("time_stamp", time / 1000);
        // The raw offset in seconds leaves out daylight saving; UTC+3 gives 10800.
        values.put("time_zone",
                TimeZone.getDefault().getRawOffset() / 1000L);
        final long uid = PrefKey.USER_ID.readLong(context);
        // With no positive stored id the user_id column stays NULL, and getUserId later reads it
        // as 0.
        if (uid > 0) {
            values.put("user_id", uid);
        }
    }

    @Override
    protected void writeJson(final JSONObject jsonObject) throws JSONException {
        final long uid = getUserId();
        // putOpt drops a null value, so user_id is left out of the JSON unless it is positive.
        jsonObject.put("lat", getDouble("lat"))
                .put("lon", getDouble("lon"))
                .put("time", getLong("time_stamp"))
                .put("zone", getLong("time_zone"))
                .putOpt("user_id", uid > 0 ? uid : null);
    }

    @Override
    protected String[] getDoubleColumns() {
        return new String[]{"lat", "lon"};
    }

    public long getUserId() {
        return getLong("user_id");
    }
}
