/*
 * Watches VK access-token changes. When a token goes away (old present, new null) while the bound
 * MainActivity's current network is VKONTAKTE, that activity is sent home. The activity is held
 * weakly and reacts only after bindActivity. clearActivity stops tracking and drops it.
 */
package com.evrevo.yell;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.evrevo.yell.model.user.SocialNetwork;

import java.lang.ref.WeakReference;

class VkTokenWatcher extends VKAccessTokenTracker {
	private WeakReference<MainActivity> activityRef;

	public void clearActivity() {
		stopTracking();
		if (activityRef != null) {
			activityRef.clear();
		}
	}

	public void bindActivity(MainActivity activity) {
		activityRef = new WeakReference<MainActivity>(activity);
	}
	
	@Override
	public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
		if (newToken == null && oldToken != null) {
			MainActivity activity = activityRef != null ? activityRef.get() : null;
			if (activity != null && SocialNetwork.VKONTAKTE == activity.getAccountStore().getCurrentNetwork()) {
				activity.showHome();
			}
		}
	}
}
