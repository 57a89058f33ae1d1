/*
 * An immutable pair of company id and title, built either directly or from the current row of a
 * database cursor.
 */
package com.evrevo.yell.model;

import android.database.Cursor;

public class Bookmark {
    public final long companyId;
    public final String title;

    public Bookmark(final long companyId, final String title) {
        this.companyId = companyId;
        this.title = title;
    }

    /**
     * Reads the COMPANY_ID and TITLE columns by name from the cursor's current row, so the cursor
     * must already be positioned on a row.
     */
    public Bookmark(final Cursor rs) {
        this(rs.getLong(rs.getColumnIndex("COMPANY_ID")), rs.getString(rs.getColumnIndex("TITLE")));
    }
}
