/*
 * Requests a new Twitter OAuth request token for the callback URL. It returns the token with a
 * flag telling whether it was freshly obtained.
 */
package com.evrevo.yell.rest.external;

import android.util.Log;
import android.util.Pair;
import android.widget.ViewFlipper;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public abstract class TwitterRequestTokenLoader extends AbstractTwitterLoader<Void, Pair<RequestToken, Boolean>> {

  /**
   * Returned unchanged, with the flag false, when the request throws a TwitterException.
   */
  private final RequestToken savedToken;
  private final String callbackUrl;

  public TwitterRequestTokenLoader(ViewFlipper tgt, Twitter tw, RequestToken sTkn, String cbUrl) {
    super(tgt, tw);
    savedToken = sTkn;
    callbackUrl = cbUrl;
  }

  @Override
  protected Pair<RequestToken, Boolean> doInBackground(Void... params) {
    if (isCancelled()) {
      return null;
    }
    RequestToken reqToken = savedToken;
    boolean setRequestToken = false;
    try {
        // On success, the new token replaces the saved one, and the flag becomes true.
        reqToken = twitter.getOAuthRequestToken(callbackUrl);
      setRequestToken = true;
    } catch (TwitterException e) {
        Log.e("TWITTER REQUEST", "", e);
    } catch (IllegalStateException e) {
      // An IllegalStateException from the client gives an empty token instead of the saved one,
      // still flagged false.
      reqToken = new RequestToken("", "");
    }
    return new Pair<RequestToken, Boolean>(reqToken, setRequestToken);
  }
}
