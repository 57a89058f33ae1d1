/*
 * Shows a start screen whose grid lists top categories fetched from the server, with a cached list
 * as the fallback. loadContent sends a CATEGORY_TOP request through StartRequest, which parses the
 * JSON into a MetroList. onRequestSuccess caches that list and fills the adapter. onRequestError
 * either replays the cached list through the same success path or shows the error in the grid. The
 * skipRefresh flag, set by pauseAndGetCount, cleared by resetSkipRefresh and saved across state
 * restores, stops refreshList from bringing the search header back. onClick sends taps on the grid
 * and shortcut views to other screens or actions, and the options menu shows a notification button
 * with a badge.
 */
package com.evrevo.yell.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.adapter.CategoryGridAdapter;
import com.evrevo.yell.model.Metro;
import com.evrevo.yell.model.MetroList;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.ApiLoaderTask;
import com.evrevo.yell.remote.RequestListener;

import java.util.List;

import org.json.JSONObject;

public class StartFragment extends BaseFragment implements View.OnClickListener, RequestListener {
    /**
     * Bundle key under which the current skipRefresh value is saved and restored.
     */
    private static final String SEARCH_HIDDEN_STATE_KEY = StartFragment.class.getName() + "_search_field_hidden";
    /**
     * Last launched load, kept so hasPendingTask can stop refreshList from starting a second one
     * and so onDestroyView can cancel it.
     */
    private StartRequest startTask;
    private View notificationButton;
    private TextView notificationLabel;
    private RecyclerView recyclerView;
    /**
     * While true, refreshList does not call showSearch, so the search header stays as
     * pauseAndGetCount left it.
     */
    private boolean skipRefresh;

    @Override
    public int getTitleRes() {
        return 0;
    }

    @Override
    public String getTitle() {
        return "Start";
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_fragment_start;
    }

    @Override
    public String getTitleText(Context context) {
        return "DIRECTORY.EXAMPLE";
    }

    /**
     * Does nothing unless the fragment is actively shown and attached, so the menu is rebuilt on
     * the next refreshList instead.
     */
    public void refreshOptionsMenu() {
        if (isActivelyShown() && getMainActivity() != null) {
            getMainActivity().invalidateOptionsMenu();
        }
    }

    @Override
    protected void onSaveCustomState(Bundle outState) {
        writeBoolean(outState, SEARCH_HIDDEN_STATE_KEY, skipRefresh);
        super.onSaveCustomState(outState);
    }

    @Override
    protected void onRestoreCustomState(Bundle savedState, boolean immediate) {
        super.onRestoreCustomState(savedState, immediate);
        // An in-memory true value wins: the saved flag is read only when the field is false, so a
        // restore can set it but never clear it.
        if (!skipRefresh)
            skipRefresh = readBoolean(savedState, SEARCH_HIDDEN_STATE_KEY, false);
    }

    private void loadContent() {
        // Offline starts no request and goes straight to onRequestError, which can still show the
        // cached categories.
        if (!isAdded() || isRemoving()) return;
        if (CommonUtils.isNetworkConnected(getMainActivity())) {
            ((CategoryGridAdapter) recyclerView.getAdapter()).showLoading();
            int densityDpi = getMainActivity().getResources().getDisplayMetrics().densityDpi;
            // Densities up to DENSITY_HIGH (240) request "hdpi" images and denser screens request
            // "xhdpi"; for example 320 dpi gives "xhdpi".
            String sizeName = densityDpi <= DisplayMetrics.DENSITY_HIGH ? "hdpi" : "xhdpi";
            ApiRequest r = new ApiRequest(ApiMethod.CATEGORY_TOP)
                    .addParam("size", sizeName)
                    .addIntParam("edition_id", getMainActivity().getEditions().getIds()[0]);
            // A short timeout is enough when a cache exists, because onRequestError will show the cached
            // list instead.
            if (!CommonUtils.isEmptyCollection(getMainActivity().getUiController().getTopCategories()))
                r.setTimeout(5);
            // Kept so that hasPendingTask and onDestroyView can find the running task.
            startTask = (StartRequest) new StartRequest(this, r).execute();
        } else onRequestError(new TaskError(R.string.ru_yell_no_internet));
    }

    @Override
    public void onRequestError(TaskError error) {
        // With a non-empty cache, the list is wrapped in a new MetroList and sent through
        // onRequestSuccess, so the cache save and onCategoriesUpdated run just as they would for
        // fresh data.
        List<Metro> cachedList = getMainActivity().getUiController().getTopCategories();
        if (!CommonUtils.isEmptyCollection(cachedList)) {
            MetroList list = new MetroList();
            list.items.addAll(cachedList);
            onRequestSuccess(list);
        } else {
            // Without a cache, the error goes into the adapter's footer; when the fragment is
            // detached it is dropped.
            CategoryGridAdapter adapter = isAdded() ? (CategoryGridAdapter) recyclerView.getAdapter() : null;
            if (adapter != null)
                adapter.showError(error);
        }
    }

    @Override
    public void onRequestSuccess(Object result) {
        // Results that arrive after detaching, or that are not a MetroList, are ignored.
        if (!isAdded() || !(result instanceof MetroList))
            return;
        MetroList metroList = (MetroList) result;
        getMainActivity().getUiController().cacheTopCategories(metroList);
        getMainActivity().getScreenController().onCategoriesUpdated();
        CategoryGridAdapter adapter = (CategoryGridAdapter) recyclerView.getAdapter();
        // Clears the loading or error footer that showLoading or showError put there.
        adapter.resetFooter();
        // An empty server list shows whatever getTopCategories returns after the save above,
        // not an empty grid.
        adapter.setCategories(metroList.items.isEmpty() ? getMainActivity().getUiController().getTopCategories() : metroList.items);
    }

    /**
     * Hides the search header and sets skipRefresh so the next refreshList does not show it again.
     * Returns whatever hideSearch reports, or null when the fragment is not added.
     */
    public Integer pauseAndGetCount() {
        CategoryGridAdapter adapter = isAdded() ? (CategoryGridAdapter) recyclerView.getAdapter() : null;
        Integer result;
        if (adapter != null) {
            skipRefresh = true;
            result = adapter.hideSearch();
        } else
            result = null;
        return result;
    }

    /**
     * Undoes pauseAndGetCount: shows the search header again and lets later refreshes control it.
     */
    public void resetSkipRefresh() {
        CategoryGridAdapter adapter = isAdded() ? (CategoryGridAdapter) recyclerView.getAdapter() : null;
        if (adapter != null)
            adapter.showSearch();
        skipRefresh = false;
    }

    @Override
    public boolean hasSearchField() {
        return false;
    }

    private boolean hasPendingTask() {
        return CommonUtils.isTaskRunning(startTask);
    }

    private void refreshList() {
        CategoryGridAdapter adapter = (CategoryGridAdapter) recyclerView.getAdapter();
        if (!skipRefresh)
            adapter.showSearch();
        // Loads only when the grid is empty and no request is running, so coming back to the
        // screen reuses the grid it already has.
        if (!adapter.hasCategories() && !hasPendingTask()) {
            loadContent();
        }
        refreshOptionsMenu();
    }

    @Override
    protected void onActivated() {
        super.onActivated();
        // Search context is reset before the list refresh, the same order onResume uses.
        getMainActivity().getScreenController().resetSearchContext();
        refreshList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = (RecyclerView) findViewOrNull(R.id.ru_yell_start_recycler_view);
        if (recyclerView == null)
            return;
        boolean isHuge = getMainActivity().getUiController().isTablet();
        // Tablets get 4 columns and other devices get 3.
        int spanCount = isHuge ? 4 : 3;
        // A phone cell is (screenWidth − 22dp) / spanCount + 1 pixels tall. For example, at 1080
        // px and density 3 that is (1080 − 66) / 3 + 1 = 339. Tablets use a fixed 110dp.
        int cellHeight = isHuge ?
                CommonUtils.roundDipToPixels(getMainActivity(), 110) : (getMainActivity().getUiController().getScreenWidth() - CommonUtils.roundDipToPixels(getMainActivity(), 22)) / spanCount + 1;
        CategoryGridAdapter adapter = new CategoryGridAdapter(this, spanCount, cellHeight, isHuge);
        GridLayoutManager layoutManager = new GridLayoutManager(getMainActivity(), spanCount);
        // The span lookup and the spacing decoration come from the adapter, so both follow the
        // same spanCount as the layout manager.
        layoutManager.setSpanSizeLookup(adapter.spanSizeLookup);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(adapter.spacingDecoration);
        recyclerView.setLayoutManager(layoutManager);
        // Header and footer are built against the RecyclerView before the adapter is attached.
        adapter.buildHeaderAndFooter(recyclerView);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        BaseFragment fragment = null;
        // The notification button is matched by identity, before any id checks.
        if (notificationButton != null && v == notificationButton) {
            fragment = new NotificationsFragment();
        } else if (v.getId() == R.id.ru_yell_start_nearby)
            fragment = new NearbyFragment();
        else if (v.getId() == R.id.ru_yell_start_add_photo)
            fragment = YellViewHelper.createFragmentWithId(R.id.ru_yell_action_add_photo);
        else if (v.getId() == R.id.ru_yell_start_write_review)
            fragment = YellViewHelper.createFragmentWithId(R.id.ru_yell_action_add_review);
        else if (v.getId() == R.id.ru_yell_start_top_search) {
            // This branch and the next two act directly and leave fragment null, so nothing is
            // opened afterwards.
            getMainActivity().getScreenController().openSearch(false);
        } else if (v.getId() == R.id.ru_yell_start_add_company) {
            YellViewHelper.openAddCompanyUrl(getMainActivity());
        } else if (v.getId() == R.id.ru_yell_retry_button)
            loadContent();
        else if (v.getTag() instanceof Metro) {
            SearchResultsFragment searchFragment = new SearchResultsFragment();
            YellViewHelper.putFragmentParcelable(searchFragment, ExtraKey.CATEGORY_INFO, ((Metro) v.getTag()).toParcelableCategory());
            fragment = searchFragment;
        }
        if (fragment != null)
            getMainActivity().getScreenController().openFragment(fragment);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The button is inflated once and reused until onStop drops it.
        if (notificationButton == null) {
            notificationButton = CommonUtils.inflateLayout(getMainActivity(), R.layout.ru_yell_action_bar_notification_button);
            notificationButton.setOnClickListener(this);
            notificationLabel = (TextView) notificationButton.findViewById(R.id.ru_yell_action_bar_notification_label);
        }
        // The badge is capped at 99: a count of 150 shows "99", and zero or a negative count hides
        // the label.
        int value = Math.min(getMainActivity().getScreenController().getMenuBadge(), 99);
        if (value > 0) {
            notificationLabel.setText(value + "");
            setVisible(notificationLabel, true);
        } else {
            setVisible(notificationLabel, false);
        }
        CommonUtils.addMenuItemWithView(menu, R.id.ru_yell_abar_notifications, notificationButton);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Cancels a load still in flight before the grid's adapter is detached.
        if (hasPendingTask())
            startTask.cancel();
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().getScreenController().resetSearchContext();
        // Resuming while actively shown clears skipRefresh, so refreshList shows the search header
        // again.
        if (isActivelyShown())
            skipRefresh = false;
        refreshList();
    }

    @Override
    public void onStop() {
        // Dropping these makes the next onCreateOptionsMenu inflate a fresh button.
        notificationButton = null;
        notificationLabel = null;
        super.onStop();
    }

    /**
     * Runs the start-screen API request. checkError turns an error response into a TaskError, and
     * parseData builds a MetroList that reaches the listener.
     */
    private static class StartRequest extends ApiLoaderTask {
        private StartRequest(RequestListener listener, ApiRequest request) {
            super(listener, request);
        }

        @Override
        protected TaskError checkError(JSONObject response) {
            return errorResultOf(response);
        }

        protected MetroList parseStartData(JSONObject resultData) {
            MetroList result = new MetroList();
            // The raw "list" array is kept next to the converted items.
            result.rawItems = resultData.optJSONArray("list");
            // ArrayUtils.fillList fills items from resultData, turning each JSON object into a
            // Metro through Metro.fromMetroJson.
            ArrayUtils.fillList(result.items, resultData, new Converter<JSONObject, Metro>() {
                @Override
                public Metro apply(JSONObject value) {
                    return Metro.fromMetroJson(value);
                }
            });
            return result;
        }

        @Override
        protected Object parseData(JSONObject resultData) {
            return parseStartData(resultData);
        }
    }
}
