package com.evrevo.yell;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Pair;

import com.facebook.AccessToken;
import com.vk.sdk.VKAccessToken;
import com.evrevo.common.CommonUtils;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.model.user.UserProfile;
import com.evrevo.yell.model.user.UserSummary;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.PushHelper;
import com.evrevo.yell.social.FacebookSessionManager;
import com.evrevo.yell.social.OkRuSession;
import com.evrevo.yell.social.SocialSession;
import com.evrevo.yell.social.VkSession;

import java.util.HashMap;
import java.util.Map;

public class AuthManager extends ActivityPresenterBase {
    private final Map<SocialNetwork, SocialSession> providers = new HashMap<SocialNetwork, SocialSession>();
    private UserSummary user = new UserSummary();
    
	AuthManager(final MainActivity activity) {
		super(activity);

		final SharedPreferences prefs = PrefKey.getPrefs(activity);
		// If the stored login is incomplete, all stored user data is wiped and user becomes null,
		// so isLoggedIn is false.
		if(loadUser(user, activity)) {
	        user.accountType = PrefKey.getUserStatus(prefs);
		} else {
	        SharedPreferences.Editor editor = prefs.edit();
	        clearSavedUser(editor);
	        editor.apply();
		}
	}
	
	@SuppressWarnings("unchecked")
	private <T extends SocialSession> T findProvider(final SocialNetwork network, final boolean createIfNeeded) { 
        if (network == null || SocialNetwork.YELL == network) {
        	return null;
        }
        
        if (!providers.containsKey(network) && createIfNeeded) {
            SocialSession session = null;
            switch (network){
                case FACEBOOK:
                    session = new FacebookSessionManager();
                    break;
                case VKONTAKTE:
                	session = new VkSession();
                	break;
                case ODNOKLASSNIKI:
                    session = new OkRuSession(context);
                    break;
				default:
					break;
            }
        	providers.put(network, session);
        } 

        return (T)providers.get(network);
    }

	/**
	 * Posts to the activity's UI thread whatever thread the caller is on.
	 */
	private void broadcastOnUiThread(final Intent intent) { 
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BroadcastHelper.sendBroadcast(context, intent);
			}
		});
	}

	/**
	 * Clears the in-memory user as well as the stored keys; the caller must apply the editor.
	 */
	private void clearSavedUser(final SharedPreferences.Editor prefs) {
		user = null;
		PrefKey.clearUserData(prefs);
	}
	
    /**
     * loggedOnly also wipes the stored user. Provider sessions are always logged out locally,
     * without a remote logout request.
     */
    private void logout(final boolean loggedOnly, final boolean propagateEvent) {
        if (loggedOnly) {
        	final SharedPreferences prefs = PrefKey.getPrefs(context);
        	final SharedPreferences.Editor editor = prefs.edit();
            clearSavedUser(editor);
            editor.apply();
        }

        disconnectAllProviders(false);
        
        if (propagateEvent) {
        	broadcastOnUiThread(new Intent("com.evrevo.yell.AUTH.LOGGED.OUT"));
        }
    }
 
    private boolean saveUser(final UserSummary loggedInfo) {
    	boolean result = false;
    	// Read before replacing user, so a failed save broadcasts logout only if someone was
    	// logged in before.
    	final boolean propagateLogout = isLoggedIn();
        user = loggedInfo;
        if (saveUserToPrefs()) {
        	result = true;
        } else {
        	logout(false, propagateLogout);
        }
        
        return result;
    }
    
    /**
     * user.name receives the stored USER_EMAIL, user.photo USER_PASSWORD, and statusText
     * USER_EXTERNAL_ID. Valid means email plus password, or a type above 0 plus an external id. In
     * both cases the network code must be known and the id above 0. Fields are filled even when
     * false is returned.
     */
    public static boolean loadUser(final UserSummary user, final Context context) {
    	final SharedPreferences preferences = PrefKey.getPrefs(context);
    	
        user.name = PrefKey.USER_EMAIL.readString(preferences);
        final boolean withEmail = !CommonUtils.isBlank(user.name);
        user.photo = PrefKey.USER_PASSWORD.readString(preferences);
        final boolean withPassword = withEmail && !CommonUtils.isBlank(user.photo);
        
        final int type = PrefKey.USER_TYPE.readInt(preferences);
        user.statusText = PrefKey.USER_EXTERNAL_ID.readString(preferences);
        boolean isLoggedIn = withPassword || (type > 0 && !CommonUtils.isBlank(user.statusText));
        if (isLoggedIn) {
            user.network = SocialNetwork.fromCode(type);
            user.id = PrefKey.USER_ID.readLong(preferences);
            isLoggedIn = user.network != null && user.id > 0L;
        }
        
		return isLoggedIn; 
	}
    
    /**
     * Static so a request can be signed from a Context alone. For non-YELL networks, both
     * credential parts must be non-blank.
     */
    public static boolean authorizeRequest(final UserSummary user, final ApiRequest request, final Context context){
    	boolean result = false;
        if (SocialNetwork.YELL == user.network) {
            request.withUser(SocialNetwork.YELL, user.name, user.photo);
            result = true;
        } else {
        	final Pair<String, String> pair = getCredentials(user, context);
			if (pair != null && !CommonUtils.isBlank(pair.first) && !CommonUtils.isBlank(pair.second)) {
            	request.withUser(user.network, pair.first, pair.second);
                result = true;
            }
        }

        return result;
    }

	/**
	 * Returns (external user id, token) for the current SDK session, or null when there is none.
	 * ODNOKLASSNIKI uses the stored external id and the first element of the stored token.
	 */
	private static Pair<String, String> getCredentials(final UserSummary user, final Context context) {
		switch (user.network){
		    case FACEBOOK:
		    	final AccessToken token = AccessToken.getCurrentAccessToken();
		    	if (FacebookSessionManager.hasValidToken(token, false)) {
		            return Pair.create(token.getUserId(), token.getToken());
		        }
		    break;
		    case VKONTAKTE:
		    	final VKAccessToken vkToken = VkSession.getCurrentToken();
		    	if (vkToken != null) {
		            return Pair.create(vkToken.userId, vkToken.accessToken);
		        }
		    break;
		    case ODNOKLASSNIKI:
		    	if (!CommonUtils.isBlank(user.statusText)) {
		    		Pair<String, ?> okToken = OkRuSession.getStoredToken(context);
		    		if (okToken != null) {
		                return Pair.create(user.statusText, okToken.first);
		            }
		       }
		   break;
            default:
		}
		
		return null;
	}
    
    private <T extends SocialSession> T getProvider(final SocialNetwork activeSession){
    	return findProvider(activeSession, true);
    }

    private boolean saveUserToPrefs(){
        boolean result = false;
        
        final SharedPreferences prefs = PrefKey.getPrefs(context);
        final SharedPreferences.Editor edit = prefs.edit();

        // YELL needs name and photo; other networks need statusText. Any failure wipes every
        // stored user key and the in-memory user.
        if (user != null && user.network != null && user.id > 0) {
            if (user.network == SocialNetwork.YELL && !CommonUtils.isBlank(user.name) && !CommonUtils.isBlank(user.photo)) {
                PrefKey.USER_EMAIL.setString(edit, user.name);
                PrefKey.USER_PASSWORD.setString(edit, user.photo);
                PrefKey.USER_TYPE.setInt(edit, user.network.code);
                result = true;
            } else if (user.network != SocialNetwork.YELL && !CommonUtils.isBlank(user.statusText)){
                PrefKey.USER_EXTERNAL_ID.setString(edit, user.statusText);
                result = true;
            }
            
            if (result) {
                PrefKey.USER_TYPE.setInt(edit, user.network.code);
                PrefKey.USER_ID.setLong(edit, user.id);
                PrefKey.USER_STATUS.setString(edit, getUserStatus().name());
            }
        }
        
        if (!result) {
            clearSavedUser(edit);
        }
        edit.apply();
        return result;
    }
   
	public long getUserId() {
		return user != null ? user.id : 0L;
	}

    public void updateUserInfo(final UserProfile userInfo) {
    	// Ids below 1 are ignored. USER.UPDATED is broadcast only when the id changed and the save
    	// succeeded.
    	if (userInfo != null && userInfo.id >= 1L) {
    		if (user != null) {
        		final boolean sendUpdated = user.id != userInfo.id;
    			user.id = userInfo.id;
	        	if (saveUser(user) && sendUpdated) {
	            	broadcastOnUiThread(new Intent("com.evrevo.yell.AUTH.USER.UPDATED"));
	            }
    		}
        }
    }

    public void removeProvider(final SocialNetwork socialNetwork) {
    	if (findProvider(socialNetwork, false) != null) {
    		providers.remove(socialNetwork);
    	}
    }

    public void login(final UserSummary loggedInfo, final String targetActivityClassName) { 
        if (saveUser(loggedInfo)) { 
    		final Intent intent = new Intent("com.evrevo.yell.AUTH.LOGGED.IN");
    		if (!CommonUtils.isBlank(targetActivityClassName)) {
    			intent.putExtra("com.evrevo.yell.AUTH.LOGIN.TARGET", targetActivityClassName);
    		}
    		broadcastOnUiThread(intent);
        }
    }
	
	/**
	 * getProvider creates a session for every network that has one before logging it out. A remote
	 * logout happens only when a user with a network is present.
	 */
	public void disconnectAllProviders(final boolean remoteLogout) {
		final SocialNetwork activeSession = getCurrentNetwork();
		if (remoteLogout && activeSession != null) {
			// logoutRemote logs out every provider locally after the server request.
			logoutRemote();
			return;
		}
        boolean sendLogoutRequest = false;
        for (final SocialNetwork network : SocialNetwork.values()){
        	final SocialSession model = getProvider(network);
        	if (model != null){
        		model.logout();
            }
            
            if (network == activeSession) {
                sendLogoutRequest = true;
            }
        }
        
        if (remoteLogout && sendLogoutRequest) {
			logoutRemote();
		}
    }

	public boolean isCurrentUser(final long userId) {
        return userId > 0 && getUserId() == userId;
    }

    /**
     * Without a user, returns false. A null request only checks that someone is logged in. A blank
     * provider token logs the user out and broadcasts it.
     */
    public boolean applyAuth(final ApiRequest aRequest){
    	if (user == null) {
    		return false;
    	} else if (aRequest == null) {
    		return true;
    	}
    	
        if (SocialNetwork.YELL == user.network) {
            aRequest.withUser(SocialNetwork.YELL, user.name, user.photo);
        } else {
            String providerToken = getProviderToken(user.network);
            if (CommonUtils.isBlank(providerToken)){
                logout(true, true);
                return false;
            } else {
                aRequest.withUser(user.network, user.statusText, providerToken);
            }
        }
        
        return true;
    }
    
    public SocialNetwork getCurrentNetwork() {
    	return user != null ? user.network : null;
	}
	
    public void openProviderScreen(final SocialNetwork provider) {
       // provider must not be null; a switch on null throws NullPointerException.
       switch (provider) {
           case FACEBOOK:
               context.loginFacebook();
               break;
           case VKONTAKTE:
           	   context.loginVk();
           	   break;
           case ODNOKLASSNIKI:
        	   context.loginOk();
        	   break;
		default:
			break;
       }
    }

	public UserSummary.AccountType getUserStatus() {
		return (user != null && user.accountType != null) ? user.accountType : UserSummary.AccountType.Default;
	}

	/**
	 * Photo stickers are for elite and paid accounts.
	 */
	public boolean hasStickerRights() {
		return getUserStatus() != UserSummary.AccountType.Default;
	}
	
    public boolean isProviderAuthorized(final SocialNetwork socialNetwork){
        SocialSession model = getProvider(socialNetwork); 
        return model != null && model.isLoggedIn();
    }

    public String getProviderToken(final SocialNetwork socialNetwork){
        SocialSession model = getProvider(socialNetwork); 
        return model != null? model.getAccessToken() : null;
    }

	public boolean isLoggedIn() {
		return user != null;
	}

	public void logoutRemote() {
		// The server call is made only if the request could be authorized; local logout happens
		// either way.
		final ApiRequest request = new ApiRequest(ApiMethod.USER_LOGOUT);
		if (applyAuth(request)){
            PushHelper.sendPushToken(context.getUiController().getGcmRegistrationId(), request, context);
		}
		logout(true, true);
	}
}
