/*
 * Page of feed entries plus the till value returned with it.
 */
package com.evrevo.yell.model;

public class FeedResult extends ListResult<FeedNews> {
    public long till;
}
