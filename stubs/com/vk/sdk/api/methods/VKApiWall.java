// Stand-in for the VK Android SDK (com.vk.sdk.api.methods.VKApiWall).
package com.vk.sdk.api.methods;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

public class VKApiWall {

    public VKRequest post(VKParameters params) {
        return new VKRequest("wall.post", params);
    }
}
