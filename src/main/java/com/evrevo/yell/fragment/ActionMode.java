/*
 * Maps each company-list action to its menu action id, title resource and display label.
 */
package com.evrevo.yell.fragment;

import com.evrevo.yell.R;

/**
 * Action a company list is opened for
 */
public enum ActionMode {

    CHECK_IN(R.id.ru_yell_action_add_checkin, R.string.ru_yell_checkin, "Checkin"),
    PHOTO_ADD(R.id.ru_yell_action_add_photo, R.string.ru_yell_add_photo, "Add photos"),
    REVIEW_ADD(R.id.ru_yell_action_add_review, R.string.ru_yell_add_review, "Add review");

    public final int actionId;
    final int titleRes;
    final String label;

    ActionMode(final int actionId, final int titleRes, final String label) {
        this.actionId = actionId;
        this.titleRes = titleRes;
        this.label = label;
    }

    /**
     * Scans every mode for a matching action id and returns null when none matches, so callers
     * must handle null.
     */
    static ActionMode fromActionId(final int actionId) {
        for (final ActionMode mode : values()) {
            if (actionId == mode.actionId) {
                return mode;
            }
        }

        return null;
    }
}
