/*
 * Base for screens shown in the activity's ViewFlipper. getView reuses a view already in the
 * flipper, or inflates the layout and runs the one-time initializeView. It then binds the history
 * node's state and data through setupView. Shared helpers wire lists and back buttons, flip
 * between a map and its list, and search companies inside the visible map area. A MapListPopulator
 * spreads those search results over the map, the company gallery and the search switch.
 */
package com.evrevo.yell.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.map.MapAdapter;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.search.CompanyScrollAdapter;

import java.util.List;

public abstract class ContentViewResolver<T> extends ContentViewPopulator<T> {
    protected final int resourceId;

    protected ContentViewResolver(final int viewId, final int resourceId) {
        super(viewId);
        this.resourceId = resourceId;
    }

    public final ViewGroup getView(final HistoryNode node, final ViewFlipper parent, final YellActivity context) {
        ViewGroup v = null;
        // Reuse is tried only with a flipper and a non-negative viewId. Otherwise a fresh view is
        // inflated each time.
        View cachedView = parent != null && viewId >= 0 ? parent.findViewById(viewId) : null;
        if (cachedView == null) {
            // With no layout resource and no cached view there is nothing to show, and null is
            // returned.
            if (resourceId < 0) {
                return v;
            }
            v = (ViewGroup)Util.inflate(resourceId, context);
            // Only freshly inflated views are initialized, so listeners are never registered twice
            // on a reused view.
            initializeView(v);
        } else {
            v = (ViewGroup)cachedView;
        }
        // Without a node the view is returned without setupView. With a node, the node is tagged
        // on the view and its data is cast unchecked to T.
        if (node != null) {
            v.setTag(R.id.history_node_tag, node);
            setupView(v, node.state, (T)node.data);
        }
        return v;
    }

    /**
     * listener may be null, which leaves items without click handling.
     */
    protected final <V> void initializeListView(final int listId, final ViewGroup v,
                                                final ArrayAdapter<V> adapter,
                                                final AdapterView.OnItemClickListener listener,
                                                final boolean enableTextFilter) {
        ListView lv = (ListView)v.findViewById(listId);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(listener);
        lv.setTextFilterEnabled(enableTextFilter);
    }

    public abstract void initializeView(final ViewGroup v);

    public abstract void setupView(final ViewGroup v, final Bundle state, final T data);

    protected final void initBackButton(View v, int backButtonId) {
        if (backButtonId != -1) {
            v.findViewById(backButtonId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Util.app(v).onBackPressed();
                }
            });
        }
    }

    protected final void switchMap(final View src, final int mapSwitcherId,
                                 final List<CompanyShort> cList, final boolean checkPoints) {
        switchMap(src, mapSwitcherId, cList, false, checkPoints);
    }

    protected void switchMap(final View src, final int mapSwitcherId, final List<CompanyShort> cList,
                             boolean forcePopulate, final boolean checkPoints) {
        final ViewGroup v = getContentView(src);
        YellActivity app = Util.app(v);

        final ViewAnimator flipper = (ViewAnimator)v.findViewById(mapSwitcherId);
        // Child 0 of the switcher is the map and child 1 is the list.
        boolean inMapState = flipper.getDisplayedChild() == 0;
        final FrameLayout onMap = (FrameLayout)flipper.findViewById(R.id.on_map);
        if (onMap != null) {
            // The switcher flips only if the layout has an on_map frame; otherwise the call does
            // nothing.
            if (!inMapState) {
                //switching to the map: populate it, unless there is nothing to show and we are not forced to
                if (!forcePopulate) {
                    if (cList == null || cList.isEmpty()) {
                        return;
                    }
                }
                MapAdapter.populate(app, cList, onMap, checkPoints, true);
            }
            // Flips to the other child: 0 becomes 1, and 1 becomes 0.
            flipper.setDisplayedChild(inMapState ? 1 : 0);
        }
    }

    protected static String getText(final ViewGroup v, final int editTextId) {
        return Util.getText(v, editTextId, true);
    }

    protected final void performMapSearch(String title, final long rubricId, final ViewGroup v,
                                          final MapListPopulator populator) {
        YellActivity app = Util.app(v);
        YellRestApi api = YellRestApi.getInstance();
        MapView mv = (MapView)v.findViewById(R.id.mapview);
        if (mv != null) {
            ApiCall call = api.prepareCompanySearchCall(title, rubricId, null, app);
            // The search region is the visible map: pixel (0,0) is the top-left corner and (width,
            // height) the bottom-right. Results are capped at 100.
            Projection proj = mv.getProjection();
            GeoPoint lt = proj.fromPixels(0, 0);
            GeoPoint rb = proj.fromPixels(mv.getWidth(), mv.getHeight());
            call.addGeoRegion(lt, rb);
            call.addParam("max", "100");
            api.doCompaniesRequest(call, v, populator, false);
        }
    }


    /**
     * Spreads a map-search result over the map, the company gallery and the search switch;
     * subclasses say which sibling view holds the gallery and switch.
     */
    protected static abstract class MapListPopulator extends ContentViewPopulator<SearchResult> {

        protected MapListPopulator(int viewId) {
            super(viewId);
        }

        @Override
        public void populateView(SearchResult result, ViewGroup v, boolean append) {
            final YellActivity ctx = Util.app(v);
            // A null result or list passes null on to the map and the gallery.
            List<CompanyShort> cList = result != null && result.list != null ? result.list : null;
            final ViewGroup map = (ViewGroup)v.findViewById(R.id.on_map);
            MapAdapter.populate(ctx, cList, map, true, append);
            ViewGroup nonMapSibling = getNonMapSiblingView(v);
            Gallery cScroll = (Gallery)nonMapSibling.findViewById(R.id.companies);
            if (cScroll != null) {
                CompanyScrollAdapter adapter = (CompanyScrollAdapter)cScroll.getAdapter();
                populateList(cList, adapter, true);
            }
            // Clears the switch so neither option stays selected once the results come from the
            // map.
            RadioGroup rg = (RadioGroup)nonMapSibling.findViewById(R.id.search_switch);
            if (rg != null) {
                rg.clearCheck();
            }
        }

        protected abstract ViewGroup getNonMapSiblingView(ViewGroup v);
    }
}
