/*
 * Search results screen that builds a paged company-search request from the search terms,
 * category, metro or district, edition and selected custom filter ids, then shows the results on
 * the inherited map and list. Those search values live in fields that are filled from the fragment
 * arguments or saved state, written back on save, and read again each time a request is built. The
 * filter button opens either a checkable filter overlay, when the results carried filter groups,
 * or a sort popup; both write the selection into customFieldIds and reload. Tapping the category
 * chip loads the category's siblings with a ModelTask and shows a single-choice dialog; picking a
 * different category reloads the search. onActivityCreated creates filterAdapter and onDestroyView
 * nulls it, so the request and display code relies on a live view.
 */
package com.evrevo.yell.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.adapter.CheckableFilterAdapter;
import com.evrevo.yell.contract.StateHolder;
import com.evrevo.yell.model.Category;
import com.evrevo.yell.model.CategoryList;
import com.evrevo.yell.model.CustomFieldList;
import com.evrevo.yell.EditionList;
import com.evrevo.yell.model.Metro;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.ParcelableCategory;
import com.evrevo.yell.model.SearchParams;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.ModelTask;
import com.evrevo.yell.remote.PushHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Adds search filters, a category picker and sort or filter controls to the map-and-list base
 * screen, and exposes its search parameters as a Bundle through StateHolder.
 */
public class SearchResultsFragment extends BaseMapListFragment
        implements PopupMenu.OnMenuItemClickListener, StateHolder {

    private TextView filterButton;
    private TextView categoryName;
    private ViewGroup categoryContainer;
    /**
     * Current category, or null; when set it enables the category chip and adds category_id to the
     * request.
     */
    private ParcelableCategory category;

    private View filterOverlay;
    private ListView filterDrawer;
    /**
     * Holds the filter groups taken from the first result page and the user's checks; null once
     * the view is destroyed.
     */
    private CheckableFilterAdapter filterAdapter;

    /**
     * Created on the first category list response and cleared and refilled on later ones; rows are
     * the parent category followed by its children.
     */
    private ArrayAdapter<Category> categoryAdapter;
    private ModelTask categoryLoader;
    /**
     * Selected filter ids; null means nothing was chosen. -1 and -2 stand for sort by distance and
     * open now, positive values are real custom fields.
     */
    private ArrayList<Long> customFieldIds;

    private String searchWhat;
    private String searchWhere;
    /**
     * Values below 1 mean no edition is set.
     */
    private long editionId;

    private NamedEntity metroInfo;
    private NamedEntity districtInfo;

    @Override
    protected int getLayoutRes() {
        return R.layout.ru_yell_fragment_filtered_result;
    }

    @Override
    protected int getHeaderLayoutRes() {
        return R.layout.ru_yell_result_list_header;
    }

    @Override
    protected CameraUpdate getDefaultCameraUpdate(ImageSize imageSize) {
        // With an edition whose location is known, the camera centres there at the default radius;
        // otherwise the base class decides.
        if (editionId > 0) {
            LatLng latLng = getMainActivity().getEditions()
                    .getLocation(editionId);

            if (latLng != null) {
                return YellViewHelper.cameraForDefaultRadius(latLng, imageSize, getMainActivity());
            }
        }
        return super.getDefaultCameraUpdate(imageSize);
    }

    private boolean hasCustomFilters() {
        return filterAdapter != null && filterAdapter.hasItems();
    }

    /**
     * Returns true only when the overlay was visible, so a back press is consumed just once; the
     * screen title is tracked again because opening the overlay tracked a separate screen.
     */
    private boolean dismissFilterOverlay() {
        if (CommonUtils.isVisible(filterOverlay)) {
            getMainActivity().getAnalytics().trackCurrentScreen(getTitle());
            YellViewHelper.fadeOut(filterOverlay);
            return true;
        } else {
            return false;
        }
    }

    private void updateFilterItems(CustomFieldList data) {
        filterAdapter.setItems(data);
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Holds the fragment weakly, so an open dialog does not keep a destroyed fragment alive.
     */
    private static class CategoryPickListener extends WeakRefHolder<SearchResultsFragment>
            implements DialogInterface.OnClickListener {
        CategoryPickListener(SearchResultsFragment host) {
            super(host);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SearchResultsFragment host = null;
            ParcelableCategory value = null;

            // Negative values come from dialog buttons rather than rows; the count check guards
            // against an adapter that changed while the dialog was open.
            if (which >= 0) {
                host = getReferent();
                if (host != null && host.categoryAdapter != null
                        && which < host.categoryAdapter.getCount()) {

                    Category cat = host.categoryAdapter.getItem(which);
                    if (cat != null) {
                        value = cat.toParcelableCategory();
                    }
                }
            }
            // The reference is dropped and the dialog dismissed on every click, so the listener
            // acts at most once.
            clear();
            dialog.dismiss();
            if (host != null && value != null) {
                // Picking the category that is already selected only closes the dialog; a
                // different id replaces it and reloads.
                if (host.category == null || host.category.id != value.id) {
                    host.category = value;
                    host.clearAndReload(true);
                }
            }
        }
    }

    /**
     * A checkedItem of -1 shows the list with no row preselected.
     */
    private void showCategoryDialog(int checkedItem) {
        if (category != null && categoryAdapter != null && !categoryAdapter.isEmpty()) {
            getMainActivity().getUiController().showDialog(
                    new AlertDialog.Builder(getMainActivity())
                            .setTitle(R.string.ru_yell_choose_category)
                            .setSingleChoiceItems(
                                    categoryAdapter, checkedItem, new CategoryPickListener(this))
            );
        }
    }

    /**
     * Fills only fields that are still unset (blank text, editionId below 1, null objects), so
     * values already present win over the bundle. Returns true when any field read here comes back
     * set; for example, with searchWhat already "pizza" and a bundle holding only a where value,
     * searchWhere is read and the result is true, while searchWhat is untouched and counts for
     * nothing.
     */
    private boolean restoreActiveState(Bundle savedInstanceState) {
        boolean active = false;

        if (savedInstanceState != null) {
            if (CommonUtils.isBlank(searchWhat)) {
                this.searchWhat = readString(savedInstanceState, ExtraKey.SEARCH_WHAT, false);

                active = !CommonUtils.isBlank(this.searchWhat);
            }
            if (CommonUtils.isBlank(searchWhere)) {

                this.searchWhere = readString(savedInstanceState, ExtraKey.SEARCH_WHERE, false);

                if (!CommonUtils.isBlank(this.searchWhere)) {
                    active = true;
                }
            }
            if (editionId < 1) {
                this.editionId = readLong(savedInstanceState, ExtraKey.EDITION_ID, false);

                active = active || editionId > 0;
            }
            if (category == null) {
                this.category = readCategory(savedInstanceState, false);

                active = active || category != null;
            }

            if (metroInfo == null) {
                this.metroInfo = readEntity(savedInstanceState, ExtraKey.METRO_INFO, false);

                active = active || metroInfo != null;
            }
            if (districtInfo == null) {

                this.districtInfo = readEntity(savedInstanceState, ExtraKey.DISTRICT_INFO, false);

                active = active || districtInfo != null;
            }

            if (customFieldIds == null) {
                long[] searchIds = savedInstanceState.getLongArray(ExtraKey.CUSTOMFIELDS.toString());
                // An empty array leaves customFieldIds null, the same as having no filters.
                if (searchIds != null && searchIds.length > 0) {
                    customFieldIds = new ArrayList<>();

                    for (long id : searchIds) {
                        customFieldIds.add(id);
                    }
                }

                active = active || customFieldIds != null;
            }
        }
        return active;
    }

    /**
     * With updating true, as in getState, custom field ids are left out; otherwise they are
     * written as a long array, or the key is removed when the list is empty so a stale array does
     * not outlive a cleared selection.
     */
    private void saveSearchState(Bundle outState, boolean updating) {
        writeString(outState, ExtraKey.SEARCH_WHAT, searchWhat);
        writeString(outState, ExtraKey.SEARCH_WHERE, searchWhere);
        writeLong(outState, ExtraKey.EDITION_ID, editionId);
        writeEntity(outState, ExtraKey.CATEGORY_INFO, (NamedEntity) category);
        writeEntity(outState, ExtraKey.METRO_INFO, metroInfo);
        writeEntity(outState, ExtraKey.DISTRICT_INFO, districtInfo);

        if (!updating && outState != null) {
            if (!CommonUtils.isEmptyCollection(customFieldIds)) {
                long[] tmp = new long[customFieldIds.size()];
                int i = 0;

                for (long id : customFieldIds) {
                    tmp[i++] = id;
                }

                outState.putLongArray(ExtraKey.CUSTOMFIELDS.toString(), tmp);
            } else {
                removeEntry(outState, ExtraKey.CUSTOMFIELDS);
            }
        }
    }

    @Override
    protected ApiRequest buildRequest() {
        // When visible map bounds exist, the volatile parameters are replaced by those bounds, so
        // moving the map re-queries the area on screen.
        ApiRequest request = super.buildRequest();
        LatLngBounds bounds = getBounds();
        if (bounds != null) {
            request.removeVolatileParams()
                    .withBounds(bounds);
        }
        return request;
    }

    @Override
    public Bundle getState() {
        Bundle extras = new Bundle();
        // Passing true keeps custom field ids out of the shared state.
        saveSearchState(extras, true);
        return extras;
    }

    @Override
    protected ApiRequest buildInitialRequest() {
        // Asks for 20 results per page.
        ApiRequest request = new ApiRequest(ApiMethod.COMPANY_SEARCH)
                .addIntParam("max", 20);

        // Neither a category nor search text means nothing to search, and null is returned instead
        // of a request.
        if (category != null || !CommonUtils.isBlank(searchWhat)) {
            boolean filtersNotLoaded;
            if (category != null) {
                request.addLongParam("category_id", category.id);
                request.addParam("stat_for_top", "1");
            }
            if (metroInfo != null) {
                request.addLongParam("metro_id", metroInfo.id);
            }
            if (districtInfo != null) {
                request.addLongParam("district_id", districtInfo.id);
            }

            // Must be read before showData fills the adapter. While no filter groups are
            // known, the server is asked to include custom fields. filterAdapter is null after
            // onDestroyView, so this needs a live view.
            filtersNotLoaded = !filterAdapter.hasItems();
            
            // The location priority is map bounds, then the edition, then a distance radius, added
            // only if the request already carries a location or edition.
            boolean hasEdition = editionId > 0;
            LatLngBounds bounds = getBounds();
            // The device location is requested only when no edition is set.
            PushHelper.addLocation(
                    request, getMainActivity(), !hasEdition
            );
            if (bounds != null) {
                request.withBounds(bounds);
            } else if (hasEdition) {
                request.addLongParam("edition_id", editionId);
            } else if (request.hasLocationOrEdition(true)) {
                request.addIntParam("distance", getMainActivity().getLocationRadius());
            }
            if (!CommonUtils.isBlank(searchWhat)) {
                request.addParam("what", searchWhat);
            }
            if (!CommonUtils.isBlank(searchWhere)) {
                request.addParam("where", searchWhere);
            }
            if (customFieldIds != null) {
                // Builds a comma-led list: ids [-1, 12, 34] give sortby_distance=1 and
                // customfields "12,34" once substring(1) strips the leading comma; zero ids are
                // skipped.
                StringBuilder buff = new StringBuilder();

                // -1 and -2 are pseudo filters: sort by distance and open now
                for (Long id : customFieldIds) {
                    if (id == -1) {                        
                        request.addParam("sortby_distance", "1");
                    } else if (id == -2) {
                        request.addParam("is_open_now", "1");
                    } else if (id > 0) {
                        buff.append(",").append(id);
                    }
                }
                if (buff.length() > 1) {
                    request.addParam("customfields", buff.substring(1));
                }
            }

            if (filtersNotLoaded) {
                request.addParam("with_customfields", "1");
            }
        } else {
            request = null;
        }

        return request;
    }

    @Override
    public int getTitleRes() {
        return R.string.ru_yell_search;
    }

    @Override
    public String getTitle() {
        return "Search results";
    }

    @Override
    public String getTitleText(Context context) {
        // For what "pizza", no where, category "Cafes" and no metro, district or edition, the
        // result is the search label, ": pizza", the in-category label and "Cafes". The category
        // is added only alongside search text, and metro wins over district, which wins over the
        // edition.
        StringBuilder buff = new StringBuilder();
        boolean hasWhat = !CommonUtils.isBlank(searchWhat);
        boolean hasWhere = !CommonUtils.isBlank(searchWhere);
        boolean hasSearch = hasWhat || hasWhere;

        if (hasSearch) {
            buff.append(
                    context.getString(R.string.ru_yell_search)
            ).append(":");

            if (hasWhat) {
                buff.append(" ").append(searchWhat.trim());
            }
            if (hasWhere) {
                buff.append(" ").append(searchWhere.trim());
            }
        }
        if (hasSearch && category != null && !CommonUtils.isBlank(category.name)) {
            buff.append(
                    " "
            ).append(
                    context.getString(R.string.ru_yell_in_category)
            ).append(
                    " "
            ).append(
                    category.name
            );
        }
        if (metroInfo != null) {
            buff.append(
                    " "
            ).append(
                    context.getString(R.string.ru_yell_search_metro_title_format, metroInfo.name)
            );
        } else if (districtInfo != null) {
            buff.append(
                    " "
            ).append(
                    context.getString(R.string.ru_yell_search_district_title_format, districtInfo.name)
            );
        } else if (editionId > 0 && context instanceof MainActivity) {
            EditionList editions = ((MainActivity) context).getEditions();
            // The edition's preposition form is taken from the array at the same index as the
            // edition; an unknown id adds no location part.
            int index = editions.findIndex(editionId);

            if (index >= 0) {
                buff.append(
                        " "
                ).append(
                        context.getString(R.string.ru_yell_in)
                ).append(
                        " "
                ).append(
                        editions.getPrepositions()[index]
                );
            }
        }
        // Trimming removes the leading space left when only a location part was added.
        return buff.length() > 0 ?
                buff.toString().trim()
                : "";
    }

    @Override
    protected String getSearchHint(SearchParams params) {
        // Shows the company count and the params count in the refine-search hint.
        return getString(R.string.ru_yell_refine_search_format,
                Integer.valueOf(params.getCompanyCount()), Integer.valueOf(params.count));
    }

    @Override
    protected void onRestoreCustomState(Bundle savedInstanceState, boolean updating) {
        super.onRestoreCustomState(savedInstanceState, updating);
        // While updating, the arguments are read first; only if they produce no active value does
        // saved state fill the remaining fields. Outside an update, only saved state is read.
        updating = updating && restoreActiveState(getArguments());
        if (!updating) {
            restoreActiveState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveCustomState(Bundle outState) {
        // The screen's own values are written before the base class saves its state.
        saveSearchState(outState, false);
        super.onSaveCustomState(outState);
    }

    @Override
    protected void showData(Object data) {
        super.showData(data);

        SearchParams params = (SearchParams) data;

        if (editionId > 0 && params.total != editionId) {
            editionId = params.otherEdition ? params.total : 0;
        }
        // Filter groups are taken only while the adapter is empty, so later pages and reloads keep
        // the existing groups and the user's checks.
        if (!filterAdapter.hasItems()) {
            updateFilterItems(params.customFields);
        }
    }

    private void updateFilterButtons(boolean force) {
        int resId = 0, iconId = 0;
        boolean showCategory = false;

        // Buttons appear only once getSelectedItem is non-null and no request is pending,
        // unless forced. With filter groups the button shows "filter", without them "sort".
        if (getSelectedItem() != null && (force || !hasPendingRequest())) {
            if (hasCustomFilters()) {
                iconId = R.drawable.ru_yell_ic_filter_list_black;
                resId = R.string.ru_yell_filter;
            } else {
                iconId = R.drawable.ru_yell_ic_sort_black;
                resId = R.string.ru_yell_sort_short;
            }

            showCategory = category != null;
        }
        // The chip text is set only when the chip will be shown, since category may be null
        // otherwise.
        if (showCategory) {
            CommonUtils.setText(categoryName, category.name);
        }

        setVisible(categoryContainer, showCategory);

        // An iconId of 0 means the conditions above were not met, so the button is hidden.
        if (iconId != 0) {
            filterButton.setText(resId);
            filterButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, iconId, 0);
            setVisible(filterButton, true);
        } else {
            setVisible(filterButton, false);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (filterButton != null && v == filterButton) {
            // With filter groups the overlay opens with the saved selection checked and scrolled
            // to the top; the scroll is posted so it runs after the overlay is laid out.
            if (hasCustomFilters()) {
                getMainActivity().getAnalytics().trackCurrentScreen("Customfields filter");
                filterAdapter.setSelectedIds(customFieldIds);
                YellViewHelper.fadeIn(filterOverlay);
                filterDrawer.post(new Runnable() {
                    @Override
                    public void run() {
                        filterDrawer.setSelection(0);
                    }
                });
            } else {
                PopupMenu menu = new PopupMenu(getMainActivity(), v);

                menu.inflate(R.menu.ru_yell_sort_result);

                if (filterAdapter != null) {
                    // Marks the current sort with a "* " prefix: the second item when any filter
                    // is selected, otherwise the first.
                    MenuItem item = menu.getMenu().getItem(filterAdapter.isAnyItemSelected() ? 1 : 0);

                    item.setTitle("* " + item.getTitle());
                }
                menu.setOnMenuItemClickListener(this);
                menu.show();
            }
        } else if (categoryContainer != null && v == categoryContainer && category != null) {
            if (categoryAdapter != null && !categoryAdapter.isEmpty()) {
                // Finds the current category's row; if none matches, i ends equal to the count and
                // the dialog opens with no row checked.
                int i = 0;

                for (; i < categoryAdapter.getCount(); i++) {
                    Category c = categoryAdapter.getItem(i);
                    if (c != null && c.id == category.id) {
                        break;
                    }
                }

                showCategoryDialog(i < categoryAdapter.getCount() ? i : -1);
            } else if (!CommonUtils.isTaskRunning(categoryLoader)) {
                if (CommonUtils.isNetworkConnected(getMainActivity())) {
                    showProgress();

                    // A subcategory uses its parent so the dialog lists its siblings; a top
                    // category lists its own children.
                    long parentId = category.parentId > 0 ? category.parentId : category.id;
                    ApiRequest request = new ApiRequest(ApiMethod.CATEGORY_LIST)
                            .addLongParam("parent_id", parentId);

                    categoryLoader = (ModelTask) new ModelTask(this, request)
                            .execute();
                } else {
                    getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
                }
            }
        } else {
            String event = null;
            boolean apply = false;

            // Reset clears the checks and then follows the same path as apply: close the overlay,
            // copy the selection into customFieldIds and reload.
            if (v.getId() == R.id.ru_yell_filter_reset_button) {
                filterAdapter.clearSelection();
                event = "filters_cleared";
            } else if (v.getId() == R.id.ru_yell_filter_apply_button) {
                apply = true;
                event = "filters_applied";
            }
            if (event != null) {
                dismissFilterOverlay();

                customFieldIds = filterAdapter.getSelection();
                long[] filterIds = null;
                int count = customFieldIds.size();
                int i = 0;

                if (apply) {
                    filterIds = new long[count];
                }
                for (Long id : customFieldIds) {
                    if (id > 0 && apply) {
                        filterIds[i++] = id;
                    }
                }
                if (apply) {
                    if (i < count) {
                        filterIds = Arrays.copyOfRange(filterIds, 0, i);
                    }
                    Bundle extras = new Bundle();
                    extras.putLongArray("filters", filterIds);
                }
                clearAndReload(true);
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean applyFilters = false;

        if (item.getItemId() == R.id.ru_yell_sort_result_by_default) {
            // The default sort clears and the distance sort sets the shared selection; a reload
            // happens only when setAnySelected returns true.
            applyFilters = filterAdapter != null && filterAdapter.setAnySelected(false);
        } else if (item.getItemId() == R.id.ru_yell_sort_result_by_distance) {
            applyFilters = filterAdapter != null && filterAdapter.setAnySelected(true);
        }
        if (applyFilters) {
            customFieldIds = filterAdapter.getSelection();

            clearAndReload(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void openCompany(CompanySummary company) {
        YellViewHelper.openCompany(getMainActivity(), company);
    }

    @Override
    public void onRequestError(TaskError error) {
        // A failed category list load only hides its progress and shows an error; other errors go
        // to the base class.
        if (ModelTask.LOAD_ERROR == error) {
            hideProgress();

            showTaskError(error, R.string.ru_yell_load_error);
        } else {
            super.onRequestError(error);
        }
    }

    @Override
    public void onRequestSuccess(Object data) {
        // A CategoryList is the answer to the category chip; anything else is a search result
        // page.
        if (data instanceof CategoryList) {
            hideProgress();

            if (category != null) {
                if (categoryAdapter == null) {
                    categoryAdapter = new ArrayAdapter<>(getMainActivity(),
                            R.layout.ru_yell_item_option);
                } else {
                    categoryAdapter.clear();
                }
                // The parent category goes first, found among the top categories by parentId.
                // index becomes 0 when the current category is that parent, otherwise its position
                // among the children: with the parent at row 0 and the current category as the
                // third child, index is 3.
                long parentId = category.parentId > 0 ? category.parentId : category.id;
                int index = -1;

                for (Metro m : getMainActivity().getUiController()
                        .getTopCategories()) {
                    if (m.id == parentId) {
                        categoryAdapter.add(m);
                        if (category != null && category.id == m.id) {
                            index = 0;
                        }
                        break;
                    }
                }
                for (Category c : ((CategoryList) data).items) {
                    if (index < 0 && category != null && c.id == category.id) {
                        index = categoryAdapter.getCount();
                    }
                    categoryAdapter.add(c);
                }

                showCategoryDialog(index);
            }
        } else {
            super.onRequestSuccess(data);

            // Forced, so the buttons appear even while a request is still marked pending.
            updateFilterButtons(true);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getTitleLayoutParams();
            int[] rules = lp.getRules();
            // Reads whether the title is currently placed below the chip (t) or left of the filter
            // button (r).
            boolean t = rules[RelativeLayout.BELOW] != 0;
            boolean r = rules[RelativeLayout.LEFT_OF] != 0;

            // A visible chip puts the title on its own line below it; otherwise a visible filter
            // button pushes it left. New layout params are built only when these placements differ
            // from the current rules, and the height is 0 on a new line, else the header height.
            boolean showOnNewLine =
                    CommonUtils.isVisible(categoryContainer);
            boolean shift =
                    !showOnNewLine && CommonUtils.isVisible(filterButton);
            int size = showOnNewLine ?
                    0 : CommonUtils.getDimensionPixelSize(getMainActivity(), R.dimen.ru_yell_result_list_header_height);

            if (r != shift || t != showOnNewLine) {
                lp = new RelativeLayout.LayoutParams(-1, -2);

                if (showOnNewLine) {
                    lp.addRule(RelativeLayout.BELOW, categoryContainer.getId());
                }
                if (shift) {
                    lp.addRule(RelativeLayout.LEFT_OF, filterButton.getId());
                }
            }
            setTitleHeight(lp, size);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The filter button and category chip live in the list header, the overlay in the fragment
        // layout; all start hidden until results arrive.
        ListView list = getListView();

        filterButton = (TextView) list.findViewById(R.id.ru_yell_filter_list_button);
        filterButton.setOnClickListener(this);
        setVisible(filterButton, false);

        categoryContainer = (ViewGroup) list.findViewById(R.id.ru_yell_result_category_select);
        categoryContainer.setOnClickListener(this);
        categoryName = (TextView) categoryContainer.getChildAt(0);
        setVisible(categoryContainer, false);

        filterOverlay = findViewOrNull(R.id.ru_yell_filter_overlay);
        setVisible(filterOverlay, false);

        filterDrawer = (ListView) filterOverlay.findViewById(R.id.ru_yell_filter_drawer);
        filterOverlay.findViewById(R.id.ru_yell_filter_reset_button).setOnClickListener(this);
        filterOverlay.findViewById(R.id.ru_yell_filter_apply_button).setOnClickListener(this);

        // The adapter also serves as the drawer's item click listener, so checks toggle inside it.
        filterAdapter = new CheckableFilterAdapter();
        filterDrawer.setAdapter(filterAdapter);
        filterDrawer.setOnItemClickListener(filterAdapter);
    }

    @Override
    public void onDestroyView() {
        // A running category load is cancelled so its response does not reach a destroyed view.
        if (CommonUtils.isTaskRunning(categoryLoader)) {
            categoryLoader.cancel();
        }
        if (filterDrawer != null) {
            filterDrawer.setAdapter(null);
        }

        // Dropping the adapter lets the whole filter state go with the view; a new one is made in
        // onActivityCreated.
        filterAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The overlay is closed when leaving so it is not left open on return.
        dismissFilterOverlay();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Not forced, so the buttons stay hidden while a request is pending.
        updateFilterButtons(false);
    }

    @Override
    public boolean handleBackPressed() {
        // Back closes the filter overlay first and reaches the base class only when no overlay was
        // open.
        return dismissFilterOverlay() || super.handleBackPressed();
    }

}
