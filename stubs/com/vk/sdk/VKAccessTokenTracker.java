// Stand-in for the VK Android SDK (com.vk.sdk.VKAccessTokenTracker): hears of every change of the
// current token (login, logout) while started.
package com.vk.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class VKAccessTokenTracker {

    private static final List<VKAccessTokenTracker> STARTED = new CopyOnWriteArrayList<VKAccessTokenTracker>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        if (!STARTED.contains(this)) {
            STARTED.add(this);
        }
    }

    public void stopTracking() {
        STARTED.remove(this);
    }

    static void tokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
        for (VKAccessTokenTracker tracker : STARTED) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
