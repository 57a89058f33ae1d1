/*
 * Drives a screen with a horizontal Gallery menu above a ViewFlipper that holds one section view
 * per menu item. initializeView builds the menu adapter, lets the subclass add the items and then
 * finish its setup. Selecting an item starts a 500 ms delay task, and only the last selection in a
 * quick run recolours the items and loads its section. Sections are chosen by the subclass's
 * getViewResolver and need the HistoryNode stored on the content view under history_node_tag.
 * setupView selects the menu index from the "menuIndex" argument, falling back to
 * defaultMenuIndex.
 */
package com.evrevo.yell.view;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

public abstract class MenuParentViewResolver extends ContentViewResolver<Object> implements AdapterView.OnItemSelectedListener {

    protected final int menuViewId, containerId;
    protected final int defaultMenuIndex;
    /**
     * The pending delay task; a newer selection cancels it, so at most one can still load.
     */
    private MenuThreshold threshold;

    public MenuParentViewResolver(int viewId, int resId, int menuViewId, int containerId) {
        this(viewId, resId, menuViewId, containerId, 0);
    }

    protected MenuParentViewResolver(int viewId, int resId, int menuViewId, int containerId, int defaultMenuIndex) {
        super(viewId, resId);
        this.menuViewId = menuViewId;
        this.containerId = containerId;
        this.defaultMenuIndex = defaultMenuIndex;
    }

    @Override
    public final void initializeView(ViewGroup view) {
        Gallery menu = ((Gallery) view.findViewById(menuViewId));
        MenuAdapter adapter = new MenuAdapter(Util.app(view));
        menu.setAdapter(adapter);
        menu.setOnItemSelectedListener(this);
        // Brings the menu in front of its siblings so it is drawn above them.
        menu.getParent().bringChildToFront(menu);
        fillMenuItems(adapter);
        initViewInternal(view);
    }

    protected abstract void initViewInternal(ViewGroup view);

    protected abstract void fillMenuItems(MenuAdapter adapter);

    @Override
    public void setupView(ViewGroup view, Bundle args, Object data) {
        setupViewInternal(data, args, view);
        Gallery menu = (Gallery) view.findViewById(menuViewId);

        // populateView does nothing here unless a subclass overrides it, and it is skipped while
        // the menu has no items.
        if (!menu.getAdapter().isEmpty())
            populateView(data, view, false);
        int menuIndex = args.getInt("menuIndex", defaultMenuIndex);
        int selIdx = menu.getSelectedItemPosition();
        // If the wanted index is already selected no selection callback follows, so the section is
        // loaded here, but only when no data was passed, and without clearing the node's data;
        // otherwise setSelection triggers onItemSelected, which does the loading.
        if (menuIndex == selIdx) {
            if (data == null) {
                Object item = menu.getSelectedItem();
                if (item instanceof NamedEntity)
                    loadSelectedSection(view, ((NamedEntity) item).id, false);
            }
        } else
            menu.setSelection(menuIndex, true);
    }

    protected abstract void setupViewInternal(Object data, Bundle args, ViewGroup view);

    @Override
    public void populateView(Object object, ViewGroup layout, boolean append) {
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, View view, final int i, long l) {
        final NamedEntity r = (NamedEntity) adapterView.getItemAtPosition(i);
        // The start time is passed to execute and compared in onPostExecute, so only the result of
        // this task's own run can trigger loading.
        final long sTime = System.currentTimeMillis();
        // cancel(true) interrupts the sleep of an unfinished task; a cancelled task does not reach
        // onPostExecute, which is how scrolling past items skips their loads.
        if (threshold != null && !threshold.isCancelled() && AsyncTask.Status.FINISHED != threshold.getStatus())
            threshold.cancel(true);
        // Delays loading so that quick scrolling through the menu only loads the final selection
        threshold = new MenuThreshold(i, r.id, sTime) {
            @Override
            protected void loadMenuData(int idx, long rubId) {
                // The selected item turns white and every other visible item turns grey.
                int clr = Color.parseColor("#61686c");
                TextView tv = (TextView) adapterView.getSelectedView();
                tv.setTextColor(Color.WHITE);
                for (int j = 0; j < adapterView.getChildCount(); j++) {
                    TextView child = (TextView) adapterView.getChildAt(j);
                    if (!child.equals(tv))
                        child.setTextColor(clr);
                }
                // cleanData is true so the history node's old data is dropped before the new
                // section is shown.
                loadSelectedSection(getContentView(adapterView), rubId, true);
            }
        };
        threshold.execute(sTime);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Hook for subclasses; by default the resolver builds or returns its view with the flipper as
     * loader.
     */
    protected ViewGroup resolveSectionView(ViewGroup contentView, HistoryNode node, ViewFlipper loader, ContentViewResolver<?> resolver) {
        return resolver.getView(node, loader, Util.app(contentView));
    }

    protected final void loadSelectedSection(ViewGroup contentView, long menuId, boolean cleanData) {
        Object tag = contentView.getTag(R.id.history_node_tag);
        // Without a HistoryNode tag nothing is loaded.
        tag = tag instanceof HistoryNode ? (HistoryNode) tag : null;
        if (tag != null) {
            if (cleanData)
                ((HistoryNode) tag).data = null;
            ViewFlipper loader = (ViewFlipper) contentView.findViewById(containerId);
            ContentViewResolver<?> resolver = getViewResolver((HistoryNode) tag, menuId);
            if (resolver != null) {
                ViewGroup sv = resolveSectionView(contentView, (HistoryNode) tag, loader, resolver);
                // A section view is added to the flipper only once; later selections just switch
                // to it.
                if (sv.getParent() == null)
                    loader.addView(sv);
                loader.setDisplayedChild(loader.indexOfChild(sv));
            }
        }
    }

    protected abstract ContentViewResolver<?> getViewResolver(HistoryNode historyNode, long menuItemId);


    private static abstract class MenuThreshold extends AsyncTask<Long, Void, Long> {
        private final int idx;
        private final long sTime, rId;

        protected MenuThreshold(int idx, long rId, long sTime) {
            this.idx = idx;
            this.sTime = sTime;
            this.rId = rId;
        }

        @Override
        protected Long doInBackground(Long... longs) {
            Long l = null;
            try {
                Thread.sleep(500);
                l = longs[0];
            } catch (InterruptedException e) {
            }
            return l;
        }

        @Override
        protected void onPostExecute(Long aLong) {
            if (aLong != null && aLong == sTime)
                loadMenuData(idx, rId);
        }

        protected abstract void loadMenuData(int idx, long rubId);
    }

    protected static class MenuAdapter extends YellArrayAdapter<NamedEntity> {
        private final int w;

        private MenuAdapter(YellActivity context) {
            super(context, R.layout.menu_item, true);
            // Each menu item is half the screen wide, so two fit at once; a 720-pixel screen gives
            // 360.
            w = Util.screenWidth(context);
        }

        @Override
        protected void fillView(int pos, NamedEntity item, View view, ViewGroup parent) {
            TextView tv = ((TextView) view);
            tv.setTag(Long.valueOf(item.id));
            tv.setText(item.name);
            tv.setWidth(w / 2);
        }
    }
}
