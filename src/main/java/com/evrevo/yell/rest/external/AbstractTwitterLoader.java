/*
 * Base for Twitter loaders: it fixes the user type to TWITTER and holds the Twitter client that
 * subclasses use in their background work.
 */
package com.evrevo.yell.rest.external;

import android.widget.ViewFlipper;

import com.evrevo.yell.model.user.UserType;

import twitter4j.Twitter;

abstract class AbstractTwitterLoader<K,V> extends OAuthAsyncLoader<K,V> {

    protected final Twitter twitter;

    protected AbstractTwitterLoader(ViewFlipper tgt, Twitter tw) {
        super(UserType.TWITTER, tgt);
        this.twitter = tw;
    }
}
