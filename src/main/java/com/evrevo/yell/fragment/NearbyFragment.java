/*
 * Nearby results screen. When reload bounds exist, the initial request is limited to them and
 * drops the edition_id parameter.
 */
package com.evrevo.yell.fragment;

import com.google.android.gms.maps.model.LatLngBounds;
import com.evrevo.yell.R;
import com.evrevo.yell.remote.ApiRequest;

public class NearbyFragment extends BaseMapListFragment {

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_nearby;
    }

    @Override
    public String getTitle() {
        return "Nearby";
    }

    @Override
    protected ApiRequest buildInitialRequest() {
        ApiRequest req = createBaseRequest();
        // Without bounds the base request is sent unchanged.
        if (req != null) {
            LatLngBounds bounds = getBounds();
            if (bounds != null) {
                req.withBounds(bounds).getParams().remove("edition_id");
            }
        }
        return req;
    }
}
