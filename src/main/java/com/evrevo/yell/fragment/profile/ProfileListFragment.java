/*
 * Base for paged lists that belong to one user. It holds that user's id and saves and restores it
 * with the fragment state. It builds titles such as "My reviews" or "User reviews" from the
 * subclass noun.
 */
package com.evrevo.yell.fragment.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.AuthManager;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.fragment.LoadMoreFragment;

abstract class ProfileListFragment<D, T> extends LoadMoreFragment<D, T> {

    private long userId;

    @Override
    public String getTitle() {
        return (isMyProfile() ? "My" : "User") + " " + getTitleNoun();
    }

    protected abstract String getTitleNoun();

    protected final long getUserId() {
        return userId;
    }

    protected final boolean isMyProfile() {
        boolean ownProfile;
        // Ids below 1 and a detached fragment both count as not the user's own profile, so the
        // session is read only while attached.
        if (userId >= 1L) {
            final AuthManager session;
            if (isAdded()) {
                session = getAppSession();
            } else {
                session = null;
            }
            ownProfile = session != null && session.getUserId() == userId;
        } else {
            ownProfile = false;
        }
        return ownProfile;
    }

    protected final void addPlaceholderHeader() {
        final ListView listView = getListView();
        // The header is added only when the list view exists; an earlier call adds nothing.
        if (listView != null) {
            final View header = CommonUtils.inflateLayoutInto(listView.getContext(), R.layout.ru_yell_feed_placeholder, listView);
            listView.addHeaderView(header);
        }
    }

    @Override
    protected void onSaveCustomState(Bundle state) {
        writeLong(state, ExtraKey.USER_ID, userId);
        super.onSaveCustomState(state);
    }

    @Override
    protected void onRestoreCustomState(Bundle savedState, boolean wasRunning) {
        super.onRestoreCustomState(savedState, wasRunning);
        // The id is restored when the fragment was running or has none yet, so an id set earlier
        // is otherwise kept.
        if (wasRunning || userId < 1L) {
            userId = readLong(savedState, ExtraKey.USER_ID, wasRunning);
        }
    }

    protected final void setUserId(long userId) {
        this.userId = userId;
    }
}
