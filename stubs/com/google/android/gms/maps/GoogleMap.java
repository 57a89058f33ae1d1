// Stand-in for Google Play services Maps: com.google.android.gms.maps.GoogleMap. It draws nothing;
// it keeps markers, lines, the camera and the listeners, and calls them as a map does: camera
// moves report the new CameraPosition from the main looper, a tap on the view hits the top marker
// near it or else the map, a drag pans the camera, and the my-location button centres on the
// host's last known location.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    /** Implemented by android-maps-utils' ClusterManager (as are the marker drag and info window types by its MarkerManager). */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /** How far from a marker's point a tap still hits it, in dp. */
    private static final int MARKER_HIT_DP = 24;

    private final GoogleMapOptions options;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings(this);
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private FrameLayout view;
    private ImageButton myLocationButton;

    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(GoogleMapOptions options) {
        this.options = options;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        Resources resources = view != null ? view.getResources() : Resources.getSystem();
        int width = view != null && view.getWidth() > 0 ? view.getWidth() : resources.getDisplayMetrics().widthPixels;
        int height = view != null && view.getHeight() > 0 ? view.getHeight() : resources.getDisplayMetrics().heightPixels;
        return new Projection(camera, width, height, density());
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, density());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(camera);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /**
     * The move is made at once; the callback hears of its end from the main looper.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /**
     * Moves are made at once, so none is ever left to stop.
     */
    public void stopAnimation() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines);
        polylines.add(line);
        return line;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked here, while the real map throws a SecurityException
        // when the app lacks it.
        myLocationEnabled = enabled;
        updateMyLocationButton();
    }

    /**
     * No building here has indoor maps, so indoor mode is never on.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /**
     * Binds the map to its fragment's view, or unbinds it with null.
     */
    void attachView(FrameLayout newView) {
        view = newView;
        myLocationButton = null;
        if (view != null) {
            view.setOnTouchListener(new TouchHandler());
            updateMyLocationButton();
        }
    }

    void updateMyLocationButton() {
        boolean show = myLocationEnabled && uiSettings.myLocationButtonEnabled;
        if (view != null && show && myLocationButton == null) {
            myLocationButton = new ImageButton(view.getContext());
            myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
            myLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMyLocationButton();
                }
            });
            view.addView(myLocationButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        if (myLocationButton != null) {
            myLocationButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void onMyLocationButton() {
        if (myLocationButtonClickListener == null || !myLocationButtonClickListener.onMyLocationButtonClick()) {
            // The centring uses the host's newest last known fix through a fresh, unconnected
            // client, not a live location layer as on the real map; with no fix the tap does
            // nothing.
            Location location = LocationServices.FusedLocationApi.getLastLocation(
                    new GoogleApiClient.Builder(view.getContext()).addApi(LocationServices.API).build());
            if (location != null) {
                animateCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
            }
        }
    }

    private void onTap(float x, float y) {
        Projection projection = getProjection();
        float reach = MARKER_HIT_DP * density();
        for (int i = markers.size() - 1; i >= 0; --i) {
            Marker marker = markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            // A tap hits a marker when it lands within a 48 dp square centred on the marker's
            // point, with the last added marker tried first, whereas the real map tests the drawn
            // icon.
            if (Math.abs(point.x - x) <= reach && Math.abs(point.y - y) <= reach) {
                // A listener that does not consume the tap leaves the map's own move to the marker.
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    // Only the camera moves here; the real map's default also opens the marker's
                    // info window.
                    animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    private float density() {
        return (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics().density;
    }

    /**
     * A touch that stays within the touch slop is a tap; one that leaves it drags the camera along,
     * unless the options turned scroll gestures off.
     */
    private final class TouchHandler implements View.OnTouchListener {
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = x;
                    downY = lastY = y;
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        dragging = options.scrollGesturesEnabled;
                    }
                    if (dragging) {
                        Projection projection = getProjection();
                        Point center = projection.toScreenLocation(camera.target);
                        moveCamera(CameraUpdateFactory.newLatLng(projection.fromScreenLocation(
                                new Point(Math.round(center.x + lastX - x), Math.round(center.y + lastY - y)))));
                    }
                    lastX = x;
                    lastY = y;
                    return true;
                case MotionEvent.ACTION_UP:
                    if (Math.hypot(x - downX, y - downY) <= ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                        onTap(x, y);
                    }
                    return true;
                default:
                    return false;
            }
        }
    }
}
