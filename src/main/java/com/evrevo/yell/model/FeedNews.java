/*
 * A feed entry: a Review tagged with a fixed feed type and a checked-in flag.
 */
package com.evrevo.yell.model;

public class FeedNews extends Review {
    public final FeedType feedType;
    public boolean checkedIn;

    public FeedNews(final FeedType feedType) {
        this.feedType = feedType;
    }

}
