// Stand-in for Google Play services Maps: com.google.android.gms.maps.SupportMapFragment, a support
// Fragment whose view is a plain FrameLayout holding one stand-in GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMapOptions options;
    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        getMap().attachView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        getMap().attachView(null);
        super.onDestroyView();
    }

    /**
     * Each call hands the fragment's map to the callback once, from the main looper.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    private GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(options != null ? options : new GoogleMapOptions());
        }
        return map;
    }
}
