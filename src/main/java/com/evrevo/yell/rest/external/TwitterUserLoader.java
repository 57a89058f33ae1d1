/*
 * Loads the authenticated Twitter user by verifying the client's credentials. It builds ExtData
 * from the supplied access token and the user's numeric id. A TwitterException is logged and gives
 * null, which the base loader shows as an authentication failure.
 */
package com.evrevo.yell.rest.external;

import android.util.Log;
import android.widget.ViewFlipper;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.Util;
import com.evrevo.yell.model.user.ExtData;
import com.evrevo.yell.model.user.UserType;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class TwitterUserLoader extends GetExternalUserTask {

    private final Twitter twitter;
    private final String accessToken;

    public TwitterUserLoader(ContentViewPopulator<ExtData> cb, ViewFlipper tgt, Twitter tw, String tkn) {
        super(cb, tgt, UserType.TWITTER);
        this.twitter = tw;
        this.accessToken = tkn;
    }

    @Override
    protected ExtData getExternalUserData() {
      try {
           User user = twitter.verifyCredentials();
           user.getId();
           // The numeric id becomes text by concatenation; for example, 12345 becomes "12345".
           final ExtData result = new ExtData(UserType.TWITTER, accessToken, "" + user.getId());
           // A blank name falls back to the screen name. For example, a name of " " with the
           // screen name "yell" gives "yell".
           result.username = Util.isBlank(user.getName()) ? user.getScreenName() : user.getName();
           return result;
      } catch (TwitterException e) {
          Log.e("TWITTER USER LOADER", "", e);
          return null;
      }
    }
}
