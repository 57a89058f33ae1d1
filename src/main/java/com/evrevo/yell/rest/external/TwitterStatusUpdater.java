/*
 * Posts the message as a Twitter status through the shared client. The result is true when the
 * client returns a status.
 */
package com.evrevo.yell.rest.external;

import android.util.Log;

import com.evrevo.yell.model.user.UserType;

import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterStatusUpdater extends SendExtUpdateTask {
    private final Twitter twitter;

    public TwitterStatusUpdater(Twitter twitter) {
        super(UserType.TWITTER);
        this.twitter = twitter;
    }

    @Override
    protected Boolean sendMessage(String msg) {
        Boolean result = null;
        try {
            result = twitter.updateStatus(msg) != null;
        } catch (TwitterException e) {
            // A TwitterException is logged and reported as false rather than null, so it logs as a
            // plain publish failure.
            Log.e("TWITTER UPDATE", "", e);
            result = false;
        }
        return result;
    }
}
