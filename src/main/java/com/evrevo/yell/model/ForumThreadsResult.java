/*
 * Page of forum threads with the id of the forum they belong to.
 */
package com.evrevo.yell.model;

public class ForumThreadsResult extends ListResult<ForumThread> {
    public long forumId;
}
