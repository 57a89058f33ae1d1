/*
 * Drives the start screen: a Gallery menu of rubrics read from resources, a collapsible search
 * panel, a container whose content follows the selected menu entry, and a list/map switch.
 * getViewResolver maps menu ids to resolvers: -2 rubrics, -1 hot places, -3 events, and positive
 * ids a company scroll for that category. It also discards cached history data that does not fit
 * the chosen resolver. Submitting a search pushes a new LIST history node with the query and
 * category, and the panel's expanded state lives in the top panel's tag.
 */
package com.evrevo.yell.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.map.MapAdapter;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.EventListResult;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.Rubric;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.view.search.CompanyScrollAdapter;
import com.evrevo.yell.view.search.CompanyScrollResolver;
import com.evrevo.yell.view.search.HotPlacesScrollResolver;

import java.util.ArrayList;
import java.util.List;

public class StartViewResolver extends MenuParentViewResolver implements View.OnClickListener, TextView.OnEditorActionListener {

    public StartViewResolver() {
        super(R.id.start_layout, R.layout.start, R.id.start_menu, R.id.start_container, 2);
    }

    @Override
    protected void fillMenuItems(MenuAdapter adapter) {
        YellActivity ctx = adapter.getContext();
        String[] labels = ctx.getResources().getStringArray(R.array.start_menu_labels);
        // Labels and ids are parallel arrays; a missing id reads as 0, and extra ids beyond the
        // labels are ignored.
        TypedArray ids = ctx.getResources().obtainTypedArray(R.array.start_menu_ids);
        for (int i = 0; i < labels.length; i++) {
            Rubric rubric = new Rubric();
            rubric.id = ids.getInt(i, 0);
            rubric.name = labels[i];
            adapter.add(rubric);
        }
        // The TypedArray is recycled only after the loop has read every id.
        ids.recycle();
    }

    @Override
    protected void initViewInternal(ViewGroup view) {
        view.findViewById(R.id.btn_map_switch).setOnClickListener(this);
        view.findViewById(R.id.btn_search).setOnClickListener(this);
        view.findViewById(R.id.btn_clear_search).setOnClickListener(this);
        view.findViewById(R.id.btn_map_reload).setOnClickListener(this);
        toggle(view, R.id.btn_map_reload, true);
        EditText search = (EditText) view.findViewById(R.id.search_field);
        search.setOnEditorActionListener(this);
        ((ViewSwitcher) view.findViewById(R.id.start_map_flipper)).setAnimateFirstView(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setupViewInternal(Object data, Bundle state, ViewGroup view) {
        // The restored expansion is also stored on the top panel's tag, which btn_search reads to
        // toggle.
        final boolean expanded = state.getBoolean("searchExpanded", false);
        toggle(view, R.id.search_panel, expanded);
        toggle(view, R.id.start_label, !expanded);
        view.findViewById(R.id.start_top_panel).setTag(expanded);
        final boolean isMapState = state.getBoolean("mapState", false);
        // The map is repopulated only when the state was map mode and the cached data is a
        // SearchResult.
        if (isMapState && data instanceof SearchResult) {
            MapAdapter.populate(Util.app(view), ((SearchResult) data).list,
                    (ViewGroup) view.findViewById(R.id.on_map), true, true);
        }
        ViewSwitcher mapSwitcher = (ViewSwitcher) view.findViewById(R.id.start_map_flipper);
        // Child 0 is the map and child 1 the list, chosen from the saved mode.
        mapSwitcher.reset();
        mapSwitcher.setDisplayedChild(isMapState ? 0 : 1);
    }

    @Override
    public void onClick(View button) {
        ViewGroup contentView = getContentView(button);
        Gallery menu = (Gallery) contentView.findViewById(menuViewId);
        NamedEntity item = (NamedEntity) menu.getSelectedItem();
        switch (button.getId()) {
            case R.id.btn_map_reload:
                // Only real categories, with an id above 0, can reload the map; special entries
                // like -1 or -3 do nothing.
                if (item != null && item.id > 0) {
                    performMapSearch(null, item.id, contentView,
                            new StartMapListPopulator(viewId));
                }
                break;
            case R.id.btn_search:
                View topPanel = contentView.findViewById(R.id.start_top_panel);
                // A null tag counts as collapsed, so the first tap after a fresh init expands the
                // panel.
                boolean expanded = Boolean.TRUE.equals(topPanel.getTag());
                contentView.findViewById(R.id.start_label).setVisibility(expanded ? View.VISIBLE : View.GONE);
                contentView.findViewById(R.id.search_panel).setVisibility(expanded ? View.GONE : View.VISIBLE);
                topPanel.setTag(!expanded);
                break;
            case R.id.btn_clear_search:
                ((EditText)contentView.findViewById(R.id.search_field)).setText("");
                break;
            case R.id.btn_map_switch:
                // The reload button is offered only for a real category, matching the check in the
                // btn_map_reload case.
                toggle(contentView, R.id.btn_map_reload, item != null && item.id > 0);
                Gallery companyScroll = resolveCompanyScroll(contentView);
                if (companyScroll != null) {
                    @SuppressWarnings("unchecked")
                    CompanyScrollAdapter adapter = (CompanyScrollAdapter)companyScroll.getAdapter();
                    List<CompanyShort> list = new ArrayList<CompanyShort>();
                    // Only companies with positive ids go to the map, skipping placeholder rows
                    // such as a load-more entry.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        CompanyShort companyShort = adapter.getItem(i);
                        if (companyShort.id > 0) {
                            list.add(companyShort);
                        }
                    }
                    switchMap(button, R.id.start_map_flipper, list, true);
                }
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean done = false;
        // Only the search action is consumed; returning false otherwise lets the editor handle
        // other actions normally.
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager inputMgr =
                    (InputMethodManager) textView.getContext().getSystemService(Context
                            .INPUT_METHOD_SERVICE);
            if (inputMgr != null) {
                inputMgr.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            }
            performSearch(textView);
            done = true;
        }
        return done;
    }

    @Override
    protected ContentViewResolver<?> getViewResolver(HistoryNode node, long menuId) {
        ContentViewResolver<?> resolver = null;
        // For rubrics, cached data survives only when it is a non-empty list starting with a
        // Rubric.
        if (menuId == -2) {
            boolean clean = true;
            if (node.data instanceof List) {
                List list = (List) node.data;
                if (!list.isEmpty() && list.get(0) instanceof Rubric) {
                    clean = false;
                }
            }
            if (clean) {
                node.data = null;
            }
            resolver = new YellRubricsViewResolver(true);
        } else if (menuId == -1) {
            // Hot places reuse cached data only when no category was saved and the data is a
            // SearchResult.
            if (node.state.getLong("categoryId", 0) > 0 || !(node.data instanceof SearchResult)) {
                node.data = null;
            }
            resolver = new HotPlacesScrollResolver();
        } else if (menuId == -3) {
            if (!(node.data instanceof EventListResult)) {
                node.data = null;
            }
            resolver = new EventsScrollListResolver();
        } else if (menuId > 0) {
            // A missing categoryId reads as 0, so cached results are reused only for the same
            // category; e.g. switching from 5 to 7 drops them.
            if (node.state.getLong("categoryId") != menuId || !(node.data instanceof SearchResult)) {
                node.data = null;
            }
            node.state.putLong("categoryId", menuId);
            resolver = new CompanyScrollResolver();
        } else {
            // An id of 0 or an unlisted negative gets no resolver and leaves the node's state
            // untouched.
            return resolver;
        }
        // Special entries drop any saved category so a later category entry cannot match stale
        // results.
        if (menuId < 1) {
            node.state.remove("categoryId");
        }
        return resolver;
    }

    private Gallery resolveCompanyScroll(ViewGroup vg) {
        ViewFlipper flipper = (ViewFlipper)vg.findViewById(containerId);
        int index = flipper.getDisplayedChild();
        // A negative index yields null, and callers must also handle a displayed child without a
        // companies view.
        return index < 0 ? null : (Gallery)flipper.getChildAt(index).findViewById(R.id.companies);
    }

    private void performSearch(View from) {
        ViewGroup view = getContentView(from);
        YellActivity app = Util.app(view);
        String what = Util.getText(view, R.id.search_field, true);
        Gallery menu = (Gallery) view.findViewById(R.id.start_menu);
        Rubric rubric = (Rubric) menu.getSelectedItem();
        // A search needs either text or a real rubric; blank text with rubric id 5 still proceeds.
        if (Util.isBlank(what) && (rubric == null || rubric.id < 1)) {
            app.showTextMessage(R.string.empty_what);
        } else {
            HistoryNode node = new HistoryNode(HistoryNode.Type.LIST);
            if (rubric != null && rubric.id > 0) {
                node.state.putLong("categoryId", rubric.id);
                node.state.putString("categoryName", rubric.name);
            }
            // The query may come back null, so it is stored only when present.
            if (what != null) {
                node.state.putString("what", what);
            }
            app.pushView(node);
        }
    }

    private static class StartMapListPopulator extends MapListPopulator {
        private StartMapListPopulator(int viewId) {
            super(viewId);
        }

        @Override
        protected ViewGroup getNonMapSiblingView(ViewGroup view) {
            // The non-map sibling is whatever child of start_container is displayed right now.
            ViewAnimator container = (ViewAnimator)view.findViewById(R.id.start_container);
            return (ViewGroup) container.getChildAt(container.getDisplayedChild());
        }
    }
}
