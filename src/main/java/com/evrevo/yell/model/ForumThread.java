package com.evrevo.yell.model;

import java.util.ArrayList;

/**
 * A forum thread: its title is the name, `starter` its author. `messages` holds a loaded page of
 * its comments.
 */
public class ForumThread extends NamedEntity implements LoadAwareItem {
    public User starter;
    public int replyCount;
    public ArrayList<ThreadComment> messages;
    private boolean loading;

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
