/*
 * Public profile of a user with badges, counters, a friend flag and a motto, usable as a
 * LoadAwareItem through its id.
 */
package com.evrevo.yell.model;

import com.evrevo.yell.model.user.UserBadges;

public class UserProfile extends User implements LoadAwareItem {
    public UserBadges badges;
    public int checkinCount;
    public int reviewCount;
    public boolean isFriend;
    public String motto;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Reports loading as true on every call, and setLoading keeps nothing, so the value never
     * changes.
     */
    @Override
    public boolean isLoading() {
        return true;
    }

    @Override
    public void setLoading(boolean loading) {
    }
}
