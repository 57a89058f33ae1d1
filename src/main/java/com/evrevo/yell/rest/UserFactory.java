package com.evrevo.yell.rest;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.evrevo.yell.AppState;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.SimpleCallback;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.AppUser;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.user.ExtData;
import com.evrevo.yell.model.user.UserType;
import com.evrevo.yell.rest.external.FacebookUserLoader;
import com.evrevo.yell.rest.external.TwitterAccessTokenLoader;
import com.evrevo.yell.rest.external.TwitterRequestTokenLoader;
import com.evrevo.yell.rest.external.TwitterUserLoader;
import com.evrevo.yell.view.user.ExtLoginViewResolver;
import com.evrevo.yell.view.user.ExtLoginWebClient;
import com.evrevo.yell.view.user.TwitterWebClient;
import com.evrevo.yell.view.user.VKWebViewClient;
import com.facebook.android.Facebook;

import java.util.EnumMap;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The older app's account store: the user logged in to YellActivity, whose session token goes
 * into every request that needs one, and the tokens of the social networks signed in with.
 */
public class UserFactory {
    private final YellActivity ctx;
    private AppUser user;
    /**
     * Per network, the token and its expiry in ms (a Long, 0 when unknown), or for Twitter its
     * secret (a String).
     */
    private final Map<UserType, Pair<String, ?>> tokens = new EnumMap<UserType, Pair<String, ?>>(UserType.class);
    private Facebook facebook;
    private Twitter twitter;
    private RequestToken twRequestToken;

    public UserFactory(YellActivity ctx) {
        this.ctx = ctx;
    }

    public boolean hasUser() {
        return getUser() != null;
    }

    /**
     * After a restart, the e-mail user saved in the settings, who signs each request with e-mail
     * and password.
     */
    public AppUser getUser() {
        final Bundle s = ctx.S();
        if (user == null && s != null && s.getInt(AppState.USER_TYPE.name) == UserType.YELL.type
                && !Util.isBlank(s.getString(AppState.USER_EMAIL.name)) && !Util.isBlank(s.getString(AppState.USER_PASSWORD.name))) {
            user = new AppUser(UserType.YELL, s.getLong(AppState.USER_ID.name));
            user.username = s.getString(AppState.USER_EMAIL.name);
            user.password = s.getString(AppState.USER_PASSWORD.name);
        }
        return user;
    }

    /**
     * An e-mail user's e-mail and password are saved in the settings, so the login lasts.
     */
    public void setUser(AppUser user) {
        this.user = user;
        final boolean yell = user.type == UserType.YELL;
        ctx.S().putString(AppState.USER_EMAIL.name, yell ? user.username : "");
        ctx.S().putString(AppState.USER_PASSWORD.name, yell ? user.password : "");
        ctx.S().putInt(AppState.USER_TYPE.name, user.type.type);
        ctx.S().putLong(AppState.USER_ID.name, user.id);
    }

    /**
     * Logs out: forgets the user, the saved e-mail and password, and the social network tokens.
     */
    public synchronized void resetUser() {
        user = null;
        ctx.S().putString(AppState.USER_EMAIL.name, "");
        ctx.S().putString(AppState.USER_PASSWORD.name, "");
        tokens.clear();
    }

    /**
     * Puts the user's session token, else e-mail and password, into the request parameters; false
     * when nobody is logged in.
     */
    public boolean addCredentials(Map<String, String> params) {
        if (getUser() == null) {
            return false;
        }
        if (user.token != null) {
            params.put("token", user.token);
        } else {
            params.put("user_name", user.username);
            params.put("password", user.password);
            params.put("user_service", "" + user.type.type);
        }
        return true;
    }

    /**
     * A null token forgets the network's token.
     */
    public synchronized void setAccessToken(UserType type, String token, long expires) {
        if (token == null) tokens.remove(type);
        else tokens.put(type, Pair.create(token, Long.valueOf(expires)));
    }

    public synchronized void setAccessToken(UserType type, String token, long expires, String secret) {
        if (token == null) tokens.remove(type);
        else tokens.put(type, Pair.create(token, secret));
    }

    public synchronized Pair<String, ?> getAccessToken(UserType type) {
        return tokens.get(type);
    }

    public void facebookActivityCallback(int requestCode, int resultCode, Intent data) {
        if (facebook != null) {
            facebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * Signs in with a social network inside the login dialog's flipper and hands the account to the
     * populator (null when the login is closed or fails).
     */
    public void loadUser(UserType type, ViewFlipper vf, ContentViewPopulator<ExtData> populator) {
        switch (type) {
            case FACEBOOK:
                loadFacebookUser(vf, populator);
                break;
            case TWITTER:
                loadTwitterUser(vf, populator);
                break;
            case VKONTAKTE:
                showExtLogin(vf, new VKWebViewClient(populator));
                break;
            default:
                break;
        }
    }

    private void loadFacebookUser(final ViewFlipper vf, final ContentViewPopulator<ExtData> populator) {
        if (facebook == null) {
            facebook = new Facebook(ctx.getString(R.string.ru_yell_facebook_app_id));
        }
        final Pair<String, ?> saved = getAccessToken(UserType.FACEBOOK);
        final long expires = saved != null && saved.second instanceof Long ? (Long) saved.second : -1;
        if (expires == 0 || expires > System.currentTimeMillis()) {
            facebook.setAccessToken(saved.first);
            new FacebookUserLoader(populator, vf, facebook).execute();
        } else {
            facebook.authorize(ctx, new String[] {"publish_stream"}, new Facebook.DialogListener() {
                @Override
                public void onComplete(Bundle values) {
                    // expires_in is in seconds; without it the expiry is unknown (0).
                    final String exp = values.getString("expires_in");
                    setAccessToken(UserType.FACEBOOK, facebook.getAccessToken(), exp == null || !exp.matches("\\d+")
                            ? 0 : System.currentTimeMillis() + Long.parseLong(exp) * 1000);
                    new FacebookUserLoader(populator, vf, facebook).execute();
                }

                @Override
                public void onCancel() {
                    // the login dialog stays as it was
                }
            });
        }
    }

    private void loadTwitterUser(final ViewFlipper vf, final ContentViewPopulator<ExtData> populator) {
        if (twitter == null) {
            twitter = new TwitterFactory().getInstance();
        }
        final Pair<String, ?> saved = getAccessToken(UserType.TWITTER);
        if (saved != null && saved.second instanceof String) {
            twitter.setOAuthAccessToken(new AccessToken(saved.first, (String) saved.second));
            new TwitterUserLoader(populator, vf, twitter, saved.first).execute();
            return;
        }
        final String callbackUrl = ctx.getResources().getStringArray(R.array.oauth_callback_url)[0];
        new TwitterRequestTokenLoader(vf, twitter, twRequestToken, callbackUrl) {
            @Override
            protected void processResultInternal(Pair<RequestToken, Boolean> result, final ViewFlipper target) {
                twRequestToken = result.first;
                if (!result.second) {
                    ctx.showTextMessage(R.string.auth_failed);
                    return;
                }
                showExtLogin(target, new TwitterWebClient(result.first.getAuthenticationURL(),
                        new SimpleCallback<Pair<View, ExtData>>() {
                            @Override
                            protected void exec(Pair<View, ExtData> login) {
                                if (login.second == null) populator.populateView(null, target, false);
                                else loadTwitterAccess(target, populator, login.second.token);
                            }
                        }));
            }
        }.execute();
    }

    /**
     * Trades the verifier the callback page gave for the access token, then loads the account.
     */
    private void loadTwitterAccess(ViewFlipper vf, final ContentViewPopulator<ExtData> populator, String verifier) {
        new TwitterAccessTokenLoader(vf, twitter) {
            @Override
            protected void processResultInternal(Pair<AccessToken, Boolean> result, ViewFlipper target) {
                if (result.second) twRequestToken = null;
                final AccessToken token = result.first;
                if (token == null) {
                    ctx.showTextMessage(R.string.auth_failed);
                    populator.populateView(null, target, false);
                } else {
                    setAccessToken(UserType.TWITTER, token.getToken(), 0, token.getTokenSecret());
                    new TwitterUserLoader(populator, target, twitter, token.getToken()).execute();
                }
            }
        }.execute(twRequestToken, verifier);
    }

    /**
     * Shows the login page of a network in the dialog's flipper, as the EXTERNAL_LOGIN view.
     */
    private void showExtLogin(ViewFlipper vf, ExtLoginWebClient client) {
        final HistoryNode node = new HistoryNode(HistoryNode.Type.EXTERNAL_LOGIN);
        node.data = client;
        final ViewGroup v = new ExtLoginViewResolver().getView(node, vf, ctx);
        if (v.getParent() == null) vf.addView(v);
        vf.setDisplayedChild(vf.indexOfChild(v));
    }
}
