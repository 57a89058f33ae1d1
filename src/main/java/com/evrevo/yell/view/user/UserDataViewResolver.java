/*
 * Base for sub-views that show one part of a user profile inside an enclosing user view. It keeps
 * that container's id and reads the profile tagged on it.
 */
package com.evrevo.yell.view.user;

import android.view.View;
import android.view.ViewGroup;

import com.evrevo.yell.Util;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.view.ContentViewResolver;

public abstract class UserDataViewResolver<T> extends ContentViewResolver<T> {
    protected final int parentUserViewId;

    protected UserDataViewResolver(int viewId, int viewLayoutId, int parentUserViewId) {
        super(viewId, viewLayoutId);
        this.parentUserViewId = parentUserViewId;
    }

    protected final UserProfile getProfileFromTag(View child) {
        final ViewGroup parent = Util.findParentById(child, parentUserViewId);
        // Null when no ancestor with that id exists or its tag is not a UserProfile.
        return (parent != null && parent.getTag() instanceof UserProfile)
                ? (UserProfile) parent.getTag() : null;
    }
}
