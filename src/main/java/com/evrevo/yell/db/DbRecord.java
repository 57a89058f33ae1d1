/*
 * Base for one SQLite table row kept in a ContentValues map. A subclass fills it from a Context
 * for a new row or from a Cursor for a stored one. insertRow writes the map and toJson serializes
 * it through writeJson. Subclasses supply the table name, the initial values, the columns to
 * reread as doubles and the JSON layout.
 */
package com.evrevo.yell.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.evrevo.common.CommonUtils;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

abstract class DbRecord implements BaseColumns {

    protected final ContentValues values = new ContentValues();

    /**
     * populateFromContext runs inside the super constructor, before any subclass field
     * initializers or constructor body, so it must not rely on subclass fields.
     */
    protected DbRecord(final Context context) {
        populateFromContext(context);
    }

    protected DbRecord(final Cursor cursor) {
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        // These columns are reread with getDouble so they hold Double values, since
        // cursorRowToContentValues stores non-blob columns as strings.
        for (String columnName : getDoubleColumns()) {
            values.put(columnName, cursor.getDouble(cursor.getColumnIndex(columnName)));
        }
    }

    protected static int deleteByIds(final Collection<Long> ids,
                                     final SQLiteDatabase database,
                                     final String tableName) {
        // Builds a clause such as "_id in (1,2,3)"; an empty collection returns 0 without touching
        // the database.
        return CommonUtils.isEmptyCollection(ids) ? 0 :
                database.delete(tableName, _ID + " in (" +
                        TextUtils.join(",", ids) + ")", null);
    }

    protected static Cursor queryRecentRows(final SQLiteDatabase database,
                                            final String tableName,
                                            final String timeStampColumnName) {
        // Returns at most 30 rows, oldest time stamp first.
        return database.query(tableName, null, null, null, null, null,
                timeStampColumnName + " ASC", "30");
    }

    public final long insertRow(final SQLiteDatabase database) {
        // Returns the new row id, or -1 if SQLite reports an error.
        return database.insert(getTableName(), null, values);
    }

    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        // Any exception from writeJson is logged and turned into a null result, so callers must
        // check for null.
        try {
            writeJson(jsonObject);
        } catch (Exception e) {
            CommonUtils.logErrorWithThrowable(this, e, "Failed to serizalize to JSON");
            return null;
        }
        return jsonObject;
    }

    public final long getId() {
        return getLong(_ID);
    }

    /**
     * A missing or null column reads as 0.
     */
    protected final long getLong(final String columnName) {
        final Long value = values.getAsLong(columnName);
        return value == null ? 0 : value;
    }

    protected final double getDouble(final String columnName) {
        final Double value = values.getAsDouble(columnName);
        return value == null ? 0 : value;
    }

    protected abstract String getTableName();

    protected abstract void populateFromContext(final Context context);

    protected abstract String[] getDoubleColumns();

    protected abstract void writeJson(final JSONObject jsonObject) throws JSONException;
}
