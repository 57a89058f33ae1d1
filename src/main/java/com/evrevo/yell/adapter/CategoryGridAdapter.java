/*
 * Feeds a RecyclerView grid with a full-width header, one cell per category, an optional
 * add-company cell, blank fillers that complete the last row, and a full-width footer. The view
 * type from getItemViewType drives the rest. CategorySpanSizeLookup widens types 0 and 3 to the
 * whole row, GridSpacingDecoration pads only cells of types 1 and 2, and onCreateViewHolder picks
 * the layout for each type. buildHeaderAndFooter must run before the header or footer holder is
 * created, and before any footer or search method is called, because those views are only made
 * there. setCategories replaces the data, and the footer methods switch between idle, loading and
 * error states.
 */
package com.evrevo.yell.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Metro;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CategoryGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the title view of a category cell. The whole cell gets the adapter's click listener,
     * and onBindViewHolder tags the cell with its category so a listener can read it back with
     * getTag.
     */
    private static class CategoryHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        private CategoryHolder(View view, final View.OnClickListener clickListener) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.ru_yell_item_title_view);
            view.setOnClickListener(clickListener);
        }

    }

    /**
     * Makes the header and footer (types 0 and 3) span all columns and every other item one
     * column. The adapter is held weakly, and once it is gone every position gets a single span.
     */
    public static final class CategorySpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        private final WeakReference<RecyclerView.Adapter> adapterRef;
        private final int spanCount;

        private CategorySpanSizeLookup(RecyclerView.Adapter adapter, int spanCount) {
            adapterRef = new WeakReference<>(adapter);
            this.spanCount = spanCount;
        }

        @Override
        public int getSpanSize(int position) {
            final RecyclerView.Adapter adapter = adapterRef.get();
            if (adapter != null) {
                final int viewType = adapter.getItemViewType(position);
                if (viewType == 0 || viewType == 3) {
                    return spanCount;
                }
            }
            return 1;
        }
    }

    /**
     * Pads category and add-company cells only. Header, footer and filler items (types 0, 3, 4)
     * get the default empty offsets, while the other cells get a 1dp gap on each side, widened to
     * 10dp on the outer side of the first and last column.
     */
    public static final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private Integer gap;
        private Integer edgeGap;

        private GridSpacingDecoration(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
            final int position = parent.getChildAdapterPosition(view);
            final int viewType = parent.getAdapter().getItemViewType(position);
            if (viewType == 0 || viewType == 3 || viewType == 4) {
                super.getItemOffsets(rect, view, parent, state);
            } else {
                // Pixel sizes are computed on first use, since the context is only reachable
                // through the parent here. They are floored to whole pixels and then cached for
                // the life of the decoration.
                if (gap == null) {
                    gap = (int) Math.floor(CommonUtils.dipToPixels(parent.getContext(), 1));
                }
                if (edgeGap == null) {
                    edgeGap = (int) Math.floor(CommonUtils.dipToPixels(parent.getContext(), 10));
                }

                rect.top = gap;
                rect.bottom = gap;

                // Position 0 is the header, so cells count from 1. With 3 columns, position 1
                // gives column 0 (left edge gap), position 3 gives column 2 (right edge gap), and
                // position 4 starts the next row at column 0 again.
                final int col = (position - 1) % spanCount;

                rect.left = col == 0 ? edgeGap : gap;
                rect.right = col == spanCount - 1 ? edgeGap : gap;
            }
        }
    }

    private static class SimpleHolder extends RecyclerView.ViewHolder {

        private SimpleHolder(View view) {
            super(view);
        }

    }

    /**
     * Public so the caller can install them on its GridLayoutManager and RecyclerView. Both use
     * the same span count, which getItemCount also reads.
     */
    public final CategorySpanSizeLookup spanSizeLookup;
    public final GridSpacingDecoration spacingDecoration;
    /**
     * Held weakly. Once it has been collected, new cells and the header buttons are given a null
     * listener.
     */
    private final WeakReference<View.OnClickListener> clickListener;
    private final int cellHeight;
    private final boolean twoLineTitles;
    /**
     * Null until the first setCategories call; later calls reuse and refill this list.
     */
    private ArrayList<Metro> categories;
    /**
     * These views are set only by buildHeaderAndFooter and are null before it runs.
     */
    private TextView errorView;
    private View retryButton;
    private View loadSpinner;
    private View headerView;
    private View searchView;
    private View footerView;

    public CategoryGridAdapter(View.OnClickListener clickListener,
                               int spanCount,
                               int cellHeight,
                               boolean twoLineTitles) {
        this.clickListener = new WeakReference<>(clickListener);
        spacingDecoration = new GridSpacingDecoration(spanCount);
        spanSizeLookup = new CategorySpanSizeLookup(this, spanCount);
        this.cellHeight = cellHeight;
        this.twoLineTitles = twoLineTitles;
    }

    /**
     * Forces the fixed row height onto an inflated cell. It expects the view to already carry
     * layout params from being inflated against the parent.
     */
    private void setCellHeight(View cellView) {
        final ViewGroup.LayoutParams layoutParams = cellView.getLayoutParams();
        layoutParams.height = cellHeight;
        cellView.setLayoutParams(layoutParams);
    }

    /**
     * Maps an adapter position to a category, with position 1 as the first category. The header at
     * 0 and anything past the last category give null, which onBindViewHolder uses to skip
     * non-category items.
     */
    private Metro getCategory(int position) {
        return position > 0 && position <= getCategoryCount()
                ? categories.get(position - 1)
                : null;
    }

    private int getCategoryCount() {
        return hasCategories() ? categories.size() : 0;
    }

    /**
     * Header, categories, the cells that complete the last row and the footer. With 3
     * columns, 7 categories give 11 items, 5 give 8, 6 give 8 and none give 2.
     */
    @Override
    public int getItemCount() {
        final int categoryCount = getCategoryCount();
        final int spanCount = spanSizeLookup.spanCount;
        // Trace with 7 categories and 3 columns: (3 - 7 % 3) % 3 = 2 padding cells, plus 7
        // categories, plus 2 for header and footer.
        return (spanCount - categoryCount % spanCount) % spanCount + (categoryCount + 2);
    }

    /**
     * With 7 categories and 3 columns: 0 header, 1-7 categories, 8 add-company, 9 filler, 10
     * footer. The footer test comes first, so when the count is a multiple of spanCount, including
     * 0, the slot after the categories is the footer and no add-company cell appears.
     */
    @Override
    public int getItemViewType(int position) {
        final int categoryCount = getCategoryCount();
        final int addPosition = categoryCount + 1;

        return position == 0
                ? 0
                : position <= categoryCount
                ? 1
                : position == getItemCount() - 1
                ? 3
                : position == addPosition
                ? 2
                : 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        final RecyclerView.ViewHolder holder;

        // Header and footer reuse the single views built in buildHeaderAndFooter rather than
        // inflating new ones.
        if (type == 0) {
            holder = new SimpleHolder(headerView);
        } else if (type == 1) {
            final View cellView = CommonUtils.inflateLayoutInto(viewGroup.getContext(),
                    R.layout.ru_yell_item_category_grid_cell,
                    viewGroup);
            setCellHeight(cellView);
            holder = new CategoryHolder(cellView, clickListener.get());
        } else if (type == 2) {
            final View cellView = CommonUtils.inflateLayoutInto(viewGroup.getContext(),
                    R.layout.ru_yell_item_category_grid_add_company,
                    viewGroup
            );
            setCellHeight(cellView);
            cellView.setOnClickListener(clickListener.get());
            holder = new SimpleHolder(cellView);
        } else if (type == 3) {
            holder = new SimpleHolder(footerView);
        } else {
            // Filler cells are plain empty views that only occupy grid slots. They get no spacing
            // and nothing is bound to them.
            holder = new SimpleHolder(new View(viewGroup.getContext()));
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Metro category = getCategory(position);
        if (category != null) {
            final CategoryHolder categoryHolder = (CategoryHolder) holder;
            // A blank short name falls back to the full name. With twoLineTitles set and a dash
            // present, every dash-plus-newline pair is removed, so "Auto-\nrepair" becomes
            // "Autorepair". Otherwise the short name is shown as is, and a dash without a
            // following newline is left untouched.
            final String title = CommonUtils.isBlank(category.shortName)
                    ? category.name
                    : twoLineTitles && category.shortName.contains("-")
                    ? category.shortName.replace("-\n", "")
                    : category.shortName;
            CommonUtils.setText(categoryHolder.titleView, title);
            categoryHolder.itemView.setTag(category);
            ImageLoader.load(category.defaultIconUrl, (ViewGroup) categoryHolder.itemView, 0);
        }
    }

    /**
     * Switches the footer to its error state. The spinner is hidden but keeps its space, and the
     * retry button and message appear. A non-blank message wins; otherwise the error's resource id
     * is used, and a zero id falls back to the generic load-error string.
     */
    public void showError(final TaskError error) {
        loadSpinner.setVisibility(View.INVISIBLE);

        retryButton.setVisibility(View.VISIBLE);

        if (CommonUtils.isBlank(error.message)) {
            errorView.setText(error.messageResId == 0 ? R.string.ru_yell_load_error : error.messageResId);
        } else {
            errorView.setText(error.message);
        }

        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not seen. It then redraws the whole grid, since the item count and the footer position
     * can change.
     */
    public void setCategories(final List<Metro> categories) {
        if (this.categories != null) {
            this.categories.clear();
            this.categories.addAll(categories);
        } else {
            this.categories = new ArrayList<>(categories);
        }
        notifyDataSetChanged();
    }

    /**
     * Inflates the header and footer once and wires the top buttons, the search view and the retry
     * button to the shared click listener. The footer starts idle through resetFooter.
     */
    public void buildHeaderAndFooter(RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final View.OnClickListener clickListener = this.clickListener.get();
        headerView = CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_start_header, recyclerView);
        final View topButtonsLayout = headerView.findViewById(R.id.ru_yell_start_top_buttons);
        topButtonsLayout.findViewById(R.id.ru_yell_start_nearby).setOnClickListener(clickListener);
        topButtonsLayout.findViewById(R.id.ru_yell_start_add_photo).setOnClickListener(clickListener);
        topButtonsLayout.findViewById(R.id.ru_yell_start_write_review).setOnClickListener(clickListener);
        // The top button row gets the same fixed height as the grid cells.
        setCellHeight(topButtonsLayout);
        searchView = headerView.findViewById(R.id.ru_yell_start_top_search);
        searchView.setOnClickListener(clickListener);

        footerView = CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_start_bottom_loader, recyclerView);
        errorView = (TextView) footerView.findViewById(R.id.ru_yell_load_error_view);
        loadSpinner = footerView.findViewById(R.id.ru_yell_load_spinner);
        retryButton = footerView.findViewById(R.id.ru_yell_retry_button);
        retryButton.setOnClickListener(clickListener);

        resetFooter();
    }

    public boolean hasCategories() {
        return !CommonUtils.isEmptyCollection(categories);
    }

    public int hideSearch() {
        // Returns the search view's top relative to its grandparent, by adding its own offset to
        // its parent's offset.
        final int topY = searchView.getTop() + ((View) searchView.getParent()).getTop();
        searchView.setClickable(false);
        // INVISIBLE rather than GONE keeps the header layout from shifting, and the view stays
        // unclickable while hidden.
        searchView.setVisibility(View.INVISIBLE);
        return topY;
    }

    public void showSearch() {
        searchView.setVisibility(View.VISIBLE);
        searchView.setClickable(true);
    }

    /**
     * Idle footer: the retry button and spinner take no space, while the error text is invisible
     * but keeps its height.
     */
    public void resetFooter() {
        retryButton.setVisibility(View.GONE);
        loadSpinner.setVisibility(View.GONE);
        errorView.setVisibility(View.INVISIBLE);
    }

    /**
     * Loading state: only the spinner shows, and the error text and retry button keep their space.
     */
    public void showLoading() {
        errorView.setVisibility(View.INVISIBLE);
        retryButton.setVisibility(View.INVISIBLE);
        loadSpinner.setVisibility(View.VISIBLE);
    }
}
