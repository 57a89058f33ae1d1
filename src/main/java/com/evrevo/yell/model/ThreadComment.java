/*
 * A user's comment in a forum thread, with linked-company entries; the constructor stores its
 * argument as the comment's id.
 */
package com.evrevo.yell.model;

import android.util.Pair;

import java.util.ArrayList;

public class ThreadComment extends AbstractUserRemark {
    public ArrayList<Pair<Long, Pair<Integer, Integer>>> linkedCompanies;

    public ThreadComment(final long tcParentId) {
        id = tcParentId;
    }
}
