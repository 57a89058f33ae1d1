/*
 * Shows search results as a scrolling list under a map header, with a horizontal pager of result
 * cards; list rows, pager pages and map markers all index into the same SearchParams.items. New
 * data arrives through showData or appendItems, which rebuild the pager adapter and call
 * populateMap: at once if the map is ready, otherwise later from onMapReady once the map fragment
 * has loaded. Scrolling the list to the top sets mapVisible, and from then on turning the pager
 * animates the map to that company. Marker and cluster clicks go the other way and turn the pager
 * through markerIndex. The reload button captures the visible map rectangle into bounds, which is
 * saved with the fragment state, and reloads the data with keepCamera set.
 */
package com.evrevo.yell.fragment;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.adapter.CompanyAdPagerAdapter;
import com.evrevo.yell.adapter.map.ClusterItemLocation;
import com.evrevo.yell.adapter.map.ClusterMarkerRenderer;
import com.evrevo.yell.adapter.map.ScaledDistanceAlgorithm;
import com.evrevo.yell.model.SearchParams;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.view.SearchResultListView;

abstract class BaseMapListFragment extends CompanyListFragment implements
                        ViewPager.OnPageChangeListener, AbsListView.OnScrollListener,
                        GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener,
                        OnMapReadyCallback,
                        ClusterManager.OnClusterClickListener<ClusterItemLocation>,
                        ClusterManager.OnClusterItemClickListener<ClusterItemLocation> {

    /**
     * Bundle key under which bounds is written in onSaveCustomState and read back in
     * onRestoreCustomState.
     */
    private static final String mapBoundsKey =  BaseMapListFragment.class.getName() + "_map_bounds";

    private SupportMapFragment mapLoader;
    private View mapContainer;
    private View loadOverlay;
    private View reloadButton;
    private ViewPager resultPager;
    private TextView titleView;
    private GoogleMap map;
    private ClusterManager<ClusterItemLocation> clusterManager;
    private ClusterMarkerRenderer clusterRenderer;

    /**
     * Guards the assignment of map in onMapReady and the null check in isMapReady.
     */
    private final Object mapLock = new Object();
    /**
     * Maps a position in params.items, which is also the pager page index, to the marker item for
     * that company. Only companies with coordinates get an entry, so keys can have gaps: if items
     * 0 and 2 have a LatLng and item 1 does not, the keys are 0 and 2.
     */
    private SparseArrayCompat<ClusterItemLocation> markerIndex;

    /**
     * Visible map area captured by the reload button or restored from saved state. When it is
     * null, the default camera falls back to the current location, and the my-location button
     * clears it.
     */
    private LatLngBounds bounds;
    /**
     * Screen size minus the adjustment made in onActivityCreated. It is used to fit cameras and as
     * the lower-right corner when reading the map projection.
     */
    private ImageSize mapSize;

    /**
     * Reset by populateMap and set the first time the map becomes visible, so the skip past a
     * promoted first result in onScroll happens at most once per populate.
     */
    private boolean autoPageSelected;
    /**
     * False from showData until the posted list positioning runs; until then onScroll does not
     * change mapVisible.
     */
    private boolean listReady;
    private boolean mapVisible;
    /**
     * Set by onClusterClick just before it turns the pager, so that onPageSelected does not
     * recenter on the single item. It is cleared by the next onPageSelected.
     */
    private boolean suppressPageSelect;
    /**
     * Set when a reload from the button has started, so that populateMap leaves the camera where
     * it is. It is reset when the request succeeds or fails.
     */
    private boolean keepCamera;

    private int mapAreaHeight;

    /**
     * Hides the title header whenever the title text is blank, so an empty title takes no space.
     */
    private void updateTitle() {
        String title = getTitleText(getMainActivity());
        titleView.setText(title);
        setVisible(titleView, !CommonUtils.isBlank(title));
    }

    private boolean isMapReady() {
        synchronized (mapLock) {
            return map != null;
        }
    }

    private void updatePagerVisibility() {
        setVisible(resultPager, !isListEmpty());
    }

    private void moveToDefaultBounds() {
        CameraUpdate cam = getDefaultCameraUpdate(mapSize);
        if (cam != null) {
            map.moveCamera(cam);
        }
    }

    /**
     * Treats the map as visible when at most one row is visible, or when row 0 is first and the
     * second child is missing or its top lies below min. With min 400, a second-child top of 450
     * counts as at top, and 300 does not. Because first is 0, child 1 is adapter row 1.
     */
    private boolean isListAtTop(ListView list, int first, int visible, int min) {
        boolean atTop = false;
        if (visible > 1) {            // Check if 2+ items are visible
            if (first == 0) {        // Check if 1st item
                View v = list != null? list.getChildAt(1) : null;
                if (v == null || v.getTop() > min) {
                    atTop = true;
                }
            }
        } else {
            atTop = true;
        }
        return atTop;
    }

    /**
     * Reverse lookup from a marker item to its page. SparseArrayCompat.indexOfValue compares by
     * identity, so only the exact instance stored by populateMap matches. Returns -1 when the item
     * is unknown or the page is beyond the adapter count.
     */
    private int pageIndexOf(ClusterItemLocation item) {
        if (item != null && markerIndex != null && resultPager != null && resultPager.getAdapter() != null) {
            int key = markerIndex.indexOfValue(item);
            if (key >= 0) {
                int index = markerIndex.keyAt(key);
                if (index >= 0 && index < resultPager.getAdapter().getCount()) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * True for map searches, or for location searches that are not tied to an edition. It decides
     * whether ads are left out of the camera bounds and whether a promoted first result is
     * skipped.
     */
    private boolean buildStatusText(SearchParams params) {
        return params.forMap || (params.location != null && !params.forEdition && !params.otherEdition);
    }

    /**
     * Does nothing and returns false until the map is ready. Otherwise it rebuilds all markers
     * from params.items and, unless keepCamera is set, fits the camera to them.
     */
    private boolean populateMap(SearchParams params) {
        boolean done = false;
        if (isMapReady()) {
            LatLngBounds.Builder builder = null;
            if (!keepCamera) {
                builder = LatLngBounds.builder();
            }
            // Clears the old markers and selection first, so that markers from earlier results do
            // not stay on the map.
            clusterManager.clearItems();
            clusterRenderer.selectItem(null, null);
            if (markerIndex != null) {
                markerIndex.clear();
            } else {
                markerIndex = new SparseArrayCompat<ClusterItemLocation>();
            }
            boolean show = false;
            autoPageSelected = false;
            boolean status = buildStatusText(params);
            for (int index = 0; index < params.items.size(); index++) {
                CompanySummary co = params.items.get(index);
                if (co.getLatLng() != null) {
                    ClusterItemLocation item = new ClusterItemLocation(co.getLatLng());
                    markerIndex.put(index, item);
                    clusterManager.addItem(item);
                    // When status is true, ads still get markers but are left out of the bounds,
                    // so the camera fits only regular results.
                    if (builder != null && (!status || !co.isAd)) {
                        builder.include(co.getLatLng());
                    }
                    show = true;
                }
            }
            clusterManager.cluster();
            if (!keepCamera) {
                // show stays false when no company has coordinates, and then the default camera is
                // used instead.
                if (show && builder != null) {
                    LatLngBounds bnds = builder.build();
                    // Small areas are shown around their center instead of fitting the bounds
                    CameraUpdate cam = (CommonUtils.distanceBetween(bnds.northeast, bnds.southwest) < 500)? YellViewHelper.cameraForDefaultRadius(bnds.getCenter(), mapSize, getMainActivity()) : YellViewHelper.cameraForBounds(bnds, mapSize, getMainActivity());
                    map.moveCamera(cam);
                } else {
                    moveToDefaultBounds();
                }
            }
            // Clusters again after the camera move, because clustering depends on the zoom that
            // moveCamera has just changed.
            clusterManager.cluster();
            done = true;
        }
        return done;
    }

    /**
     * setCurrentItem calls onPageSelected when the page actually changes, and that may in turn
     * move the map.
     */
    private void showStateView(int index) {
        resultPager.setCurrentItem(index);
    }

    private CompanySummary getCompanyAt(int index) {
        CompanyAdPagerAdapter adapter = (CompanyAdPagerAdapter) resultPager.getAdapter();
        return adapter != null ? adapter.getCompanyAt(index) : null;
    }

    /**
     * Highlights the page's marker and animates to the company over 250 ms. Any exception from the
     * map is logged rather than passed on to the pager callback.
     */
    private void moveMapToPage(int index) {
        CompanySummary co = getCompanyAt(index);
        if (co != null && co.getLatLng() != null && isMapReady()) {
            try {
                ClusterItemLocation item = null;
                if (markerIndex != null) {
                    item = markerIndex.get(index);
                }
                if (item != null) {
                    clusterRenderer.selectItem(item, clusterManager.getMarkerCollection());
                }
                CameraUpdate cam = CameraUpdateFactory.newLatLng(co.getLatLng());
                map.animateCamera(cam, 250, null);
            } catch (Exception ex) {
                CommonUtils.logError(this, "Failed to move map");
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_fragment_result_list;
    }

    protected int getHeaderLayoutRes() {
        return R.layout.ru_yell_result_list_text_header;
    }

    protected final void hideProgress() {
        setVisible(loadOverlay, false);
    }

    protected final void showProgress() {
        setVisible(loadOverlay, true);
    }

    protected final LatLngBounds getBounds() {
        return bounds;
    }

    protected final ViewGroup.LayoutParams getTitleLayoutParams() {
        return titleView.getLayoutParams();
    }

    /**
     * Returns a camera for the saved bounds if there are any, otherwise a default-radius camera
     * around the current location, otherwise null, in which case the caller leaves the camera
     * alone.
     */
    protected CameraUpdate getDefaultCameraUpdate(ImageSize mcs) {
        CameraUpdate camera = null;
        if (bounds == null) {
            LatLng location = getMainActivity().getEditions().getCurrentLocation();
            if (location != null) {
                camera = YellViewHelper.cameraForDefaultRadius(location, mcs, getMainActivity());
            }
        } else {
            camera = YellViewHelper.cameraForBounds(bounds, mcs, getMainActivity());
        }
        return camera;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float posOffset, int posOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Pager turns move the map only while it is visible. The suppress flag is used up on the
        // first selection after it was set.
        if (mapVisible && !suppressPageSelect) {
            moveMapToPage(position);
        }
        suppressPageSelect = false;
    }

    @Override
    protected void onSaveCustomState(Bundle state) {
        writeParcelable(state, mapBoundsKey, bounds);
        super.onSaveCustomState(state);
    }

    @Override
    protected void onRestoreCustomState(Bundle state, boolean all) {
        super.onRestoreCustomState(state, all);
        // Restores bounds only when they are unset, so bounds already captured by this instance
        // take precedence.
        if (bounds == null) {
            bounds = readValue(LatLngBounds.class, state, mapBoundsKey, false);
        }
    }

    protected final void setTitleHeight(ViewGroup.LayoutParams lp, int height) {
        titleView.setMinHeight(height);
        titleView.setLayoutParams(lp);
    }

    /**
     * Listeners are set and the cluster manager is created before map is assigned, all under the
     * lock. The cluster manager is created once per map view and then reused.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        synchronized (mapLock) {
            YellViewHelper.configureMap(googleMap, true);
            googleMap.setOnCameraChangeListener(this);
            if (clusterManager == null) {
                clusterManager = new ClusterManager<ClusterItemLocation>(getActivity(), googleMap);
                clusterManager.setAlgorithm(new ScaledDistanceAlgorithm());
                clusterManager.setOnClusterClickListener(this);
                clusterManager.setOnClusterItemClickListener(this);
                clusterRenderer = new ClusterMarkerRenderer(getActivity(), googleMap, clusterManager);
                clusterManager.setRenderer(clusterRenderer);
            }
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.setOnMarkerClickListener(clusterManager);
            googleMap.setOnMyLocationButtonClickListener(this);
            map = googleMap;
        }
        // An empty markerIndex means showData cleared it or nothing has been drawn yet, so the
        // current results are drawn now. An empty result list only sets the default camera.
        if (markerIndex == null || markerIndex.size() == 0) {
            SearchParams params = getSelectedItem();
            if (params != null) {
                if (params.items.isEmpty()) {
                    moveToDefaultBounds();
                } else {
                    populateMap(params);
                }
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition args) {
        // Forwards camera changes so the cluster manager re-clusters at the new zoom.
        if (clusterManager != null) {
            clusterManager.onCameraIdle();
        }
    }

    @Override
    public void onRequestError(TaskError error) {
        super.onRequestError(error);
        // Clears keepCamera so the next load fits the camera again.
        keepCamera = false;
    }

    @Override
    public void onRequestSuccess(Object data) {
        super.onRequestSuccess(data);
        updateTitle();
        keepCamera = false;
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Drops the saved bounds so later default cameras use the current location. Returning
        // false lets the map carry out its usual my-location move.
        bounds = null;
        return false;
    }

    @Override
    public boolean onClusterClick(Cluster<ClusterItemLocation> cluster) {
        boolean done = false;
        if (isMapReady()) {
            ClusterItemLocation item = clusterRenderer.selectFromCluster(cluster, clusterManager.getMarkerCollection());
            int posidx = pageIndexOf(item);
            if (posidx >= 0 && posidx != resultPager.getCurrentItem()) {
            	suppressPageSelect = true;
                showStateView(posidx);
            }
            CameraUpdate cam = CameraUpdateFactory.newLatLng(cluster.getPosition());
            map.animateCamera(cam, 250, null);
            done = true;
        }
        return done;
    }

    @Override
    public boolean onClusterItemClick(ClusterItemLocation item) {
        int posidx = pageIndexOf(item);
        if (posidx >= 0) {
            if (posidx != resultPager.getCurrentItem()) {
                showStateView(posidx);
            } else if (isMapReady()) {
                CameraUpdate cam = CameraUpdateFactory.newLatLng(item.getPosition());
                map.animateCamera(cam, 250, null);
            }
        }
        return true;
    }

    @Override
    protected void onViewReady(View view) {
        super.onViewReady(view);

        SearchResultListView list = (SearchResultListView) getListView();
        list.setOnScrollListener(this);
        MainActivity activity = YellViewHelper.getMainActivity(view);
        boolean enableMap = activity.checkPlayServices(false);

        mapContainer = view.findViewById(R.id.ru_yell_result_map_container);
        setVisible(mapContainer, enableMap);

        loadOverlay = view.findViewById(R.id.ru_yell_map_load_overlay);
        showProgress();

        if (enableMap) {
            resultPager = (ViewPager) view.findViewById(R.id.ru_yell_result_pager);
            if (resultPager != null) {
                YellViewHelper.setPageListener(resultPager, this);
            }

            reloadButton = view.findViewById(R.id.ru_yell_result_map_reload);
            reloadButton.setOnClickListener(this);

            list.initMapHeader();
            mapAreaHeight = list.getMapAreaHeight();
            // Kept hidden until data arrives; updatePagerVisibility shows it once the list is not
            // empty.
            setVisible(resultPager, false);
        }

        View headerView = CommonUtils.inflateLayoutInto(activity, getHeaderLayoutRes(), list);
        list.addHeaderView(headerView);
        titleView = (TextView) headerView.findViewById(R.id.ru_yell_result_list_title);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void showData(Object data) {
        SearchParams params = (SearchParams) data;
        boolean hasPager = resultPager != null;
        if (hasPager) {
            resultPager.setAdapter(new CompanyAdPagerAdapter(params, getMainActivity()));
        }

        listReady = false;
        addItem(params);

        if (markerIndex != null) {
            markerIndex.clear();
        }
        if (!isMapReady() || clusterManager == null) {
            if (mapLoader == null) {
                mapLoader = attachMapFragment(mapContainer, null);
            }
            mapLoader.getMapAsync(this);
        } else {
            populateMap(params);
        }

        if (hasPager) {
            // Posted so the list has laid out its new rows first. An empty list selects its last
            // row; otherwise row 1 is placed at half the map area height, so with mapAreaHeight
            // 600 its top sits at 300 and part of the map stays visible.
            getListView().post(new Runnable() {
                @Override public void run() {
                    ListView listView = getListView();
                    if (listView != null) {
                        if (isListEmpty()) {
                            listView.setSelection(Math.max(0, listView.getAdapter().getCount() - 1));
                        } else {
                            ((SearchResultListView)listView).setScrollable(true);
                            listView.setSelectionFromTop(1, mapAreaHeight / 2);
                        }
                        updatePagerVisibility();
                    }
                    // Set even when the list view is gone, so that scroll handling resumes.
                    listReady = true;
                }
            });
        }
    }

    @Override
    protected void appendItems(Object param) {
        super.appendItems(param);
        SearchParams params = getSelectedItem();
        if (resultPager != null) {
            resultPager.setAdapter(new CompanyAdPagerAdapter(params, getMainActivity()));
        }

        if (markerIndex != null) {
            markerIndex.clear();
        }
        if (isMapReady() && clusterManager != null) {
            populateMap(params);
        }
    }

    @Override
    protected boolean shouldAddHeader() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        mapSize = getMainActivity().getUiController().getScreenSize();
        // Subtracts twice the action bar height minus the pager height. With an action bar of 56
        // and a pager of 100, height shrinks by 56*2-100 = 12.
        mapSize.height -= CommonUtils.getActionBarHeight(getMainActivity()) * 2 - CommonUtils.getDimensionPixelSize(getMainActivity(), R.dimen.ru_yell_result_pager_height);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Reads the map coordinates of the screen corners (0,0) and (width,height). It builds
        // bounds with southwest as (lower-corner latitude, left longitude) and northeast as (top
        // latitude, right longitude), then reloads. Any exception is logged.
        if (reloadButton != null && view == reloadButton && isMapReady()) {
            try {
                Projection projection = map.getProjection();

                Point pt = new Point();
                LatLng ll1 = projection.fromScreenLocation(pt);

                pt.x = mapSize.width;
                pt.y = mapSize.height;
                LatLng ll2 = projection.fromScreenLocation(pt);

                bounds = new LatLngBounds(new LatLng(ll2.latitude, ll1.longitude), new LatLng(ll1.latitude, ll2.longitude));

                CommonUtils.logError(this, "MAP BOUNDS: %s", bounds);
                CommonUtils.logError(this, "MAP REGION: %s", projection.getVisibleRegion());

                keepCamera = loadData();
            } catch (Exception ex) {
                CommonUtils.logErrorWithThrowable(this, ex, "Failed to get map projection");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Drops every map reference, so the next view attaches a new map fragment and onMapReady
        // creates a new cluster manager and renderer.
        map = null;
        mapLoader = null;
        clusterManager = null;
        clusterRenderer = null;
        markerIndex = null;
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View tappedView, int position, long id) {
        // Row 0 is the map header, so tapping it scrolls the list back to the top to reveal the
        // map.
        if (position == 0) {
            ListView list = getListView();
            if (parent == list) {
                list.smoothScrollToPosition(0);
            }
        } else {
            super.onItemClick(parent, tappedView, position, id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitle();
        updatePagerVisibility();
    }

    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
        super.onScroll(view, first, visible, total);
        if (isAdded()) {
            if (resultPager != null) {
                SearchResultListView list = (SearchResultListView) view;
                boolean atTop = isListAtTop(list, first, visible, mapAreaHeight);
                list.applyPassiveOffset(atTop);
                if (listReady && atTop != mapVisible) {
                    mapVisible = atTop;

                    if (!isListEmpty() && isMapReady() && mapVisible) {
                        int index = resultPager.getCurrentItem();
                        boolean selectFirst = (index == 0 && !autoPageSelected);
                        autoPageSelected = true;
                        if (selectFirst) {
                            SearchParams params = getSelectedItem();
                            if (params.hasPromotedFirst() && buildStatusText(params)) {
                                index = 1;
                                showStateView(index);
                                return;
                            }
                        }
                        moveMapToPage(index);
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((SearchResultListView) getListView()).applyPassiveOffset(resultPager != null);
    }

    @Override
    protected void showLoadingState() {
        // When a result set exists and bounds are set, only the map overlay is shown; any other
        // load uses the base loading state.
        if (getSelectedItem() != null && bounds != null) {
            showProgress();
        } else {
            super.showLoadingState();
        }
    }

    @Override
    protected void hideLoading() {
        hideProgress();
        super.hideLoading();
    }
}
