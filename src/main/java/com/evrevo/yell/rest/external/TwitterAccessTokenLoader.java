/*
 * Exchanges Twitter OAuth credentials for an access token in the background. It returns the token
 * paired with a flag that is true only when the exchange succeeded. Handling of that pair is left
 * to concrete subclasses.
 */
package com.evrevo.yell.rest.external;

import android.util.Log;
import android.util.Pair;
import android.widget.ViewFlipper;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public abstract class TwitterAccessTokenLoader extends AbstractTwitterLoader<Object, Pair<AccessToken,Boolean>> {

    protected TwitterAccessTokenLoader(ViewFlipper tgt, Twitter tw) {
      super(tgt, tw);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Pair<AccessToken,Boolean> doInBackground(Object... params) {
      // onPreExecute cancels the task when the flipper is gone; in that case no request is made
      // and null is returned.
      if (isCancelled()) {
        return null;
      }
      AccessToken twAccessToken = null;
      boolean resetReqToken = false;
      // With no parameters nothing is requested, and the pair is (null, false).
      if (params != null && params.length > 0) {
        try {
            // One parameter uses the request token already held by the client. Two parameters must
            // be a RequestToken and a verifier String.
            if (params.length < 2) {
              twAccessToken = twitter.getOAuthAccessToken();
            } else {
              twAccessToken = twitter.getOAuthAccessToken((RequestToken) params[0], (String) params[1]);
            }
          // Reached only when the call did not throw. A TwitterException leaves (null, false).
          resetReqToken = true;
        } catch (TwitterException e) {
            Log.e("TWITTER TOKEN", "", e);
        }
      }
      return new Pair<AccessToken,Boolean>(twAccessToken, resetReqToken);
    }
}
