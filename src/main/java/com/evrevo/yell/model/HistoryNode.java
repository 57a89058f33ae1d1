/*
 * One screen in a tab's navigation history: its type, an untyped data payload, a creation
 * timestamp that History.needReload reads, and a Bundle for saved screen state.
 */
package com.evrevo.yell.model;

import android.os.Bundle;

import java.util.Date;

public class HistoryNode {
    public final Type type;
    public Object data;
    public Date added;
    /**
     * The field is final and created per node, so each node owns its own bundle, though the
     * bundle's contents can still change.
     */
    public final Bundle state = new Bundle();

    public HistoryNode(final Type type) {
        this.type = type;
        data = null;
        // Stamped at construction, so a node counts as fresh for ten minutes after creation unless
        // added is reassigned.
        added = new Date();
    }

    public static enum Type {
        START, CHECKIN_LIST, FEED, FORUMS, MY_PROFILE, RUBRICS, LIST, COMPANY, ADD_COMPANY, USER_PROFILE, ADD_PHOTOS, ADD_REVIEW, ADD_CHECKIN, REPORT_MISTAKE, EXTERNAL_LOGIN, EVENT, ADD_THREAD, FORUM_THREAD, ADD_MESSAGE, CONVERSATION
    }
}
