/*
 * Builds one list out of titled sections kept in a SparseArrayCompat keyed by section type, so
 * sections appear in ascending key order. Each section list starts with a title entity whose name
 * is a string resource id in decimal and whose id marks it as a plain or an expandable title. An
 * expandable section shows only its title until showAllSection is set. Every add or filter call
 * ends in recountItems, which drops sections left with only their title and caches the row count
 * that countItems and getItemFor rely on. The add, filter and clear methods do not notify the
 * list.
 */
package com.evrevo.yell.adapter;

import android.support.v4.util.SparseArrayCompat;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.common.adapter.IconTitleHolder;
import com.evrevo.common.adapter.CompanyHolder;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Category;
import com.evrevo.yell.model.District;
import com.evrevo.yell.model.Metro;
import com.evrevo.yell.model.SubwayStation;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.company.CompanySummary;
import com.evrevo.yell.YellViewHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SectionedListAdapter extends DataListAdapter<NamedEntity, SparseArrayCompat<List<NamedEntity>>> {

    // id of the title row that heads a section
    private static final long SECTION_TITLE_ID = -2147483648L;
    // id of the title row of a section that shows only its title until expanded
    private static final long EXPANDABLE_TITLE_ID = -2147483649L;

    /**
     * Maps a title's string resource to a section key. Several titles share a key, and whichever
     * first creates the section supplies its title; an unmapped resource reads back as 0 and lands
     * in the first section.
     */
    private static final SparseIntArray sectionTypes = new SparseIntArray();
    static {
        sectionTypes.put(R.string.ru_yell_categories, 0);
        sectionTypes.put(R.string.ru_yell_popular_categories, 0);
        sectionTypes.put(R.string.ru_yell_companies, 1);
        sectionTypes.put(R.string.ru_yell_companies_nearby, 1);
        sectionTypes.put(R.string.ru_yell_metros, 2);
        sectionTypes.put(R.string.ru_yell_closest_metros, 2);
        sectionTypes.put(R.string.ru_yell_all_metros, 3);
        sectionTypes.put(R.string.ru_yell_districts_towns, 3);
        sectionTypes.put(R.string.ru_yell_previous_queries, 4);
    }

    /**
     * Row count cached by recountItems; it must be refreshed after every change to the sections.
     */
    private int totalCount;
    /**
     * When true, the expandable section shows all its rows instead of just its title.
     */
    private boolean showAllSection;

    public SectionedListAdapter() {
        // Starts with an empty section map; every section method reads it through getData()
        // without a null check.
        setData(new SparseArrayCompat<List<NamedEntity>>());
    }

    @Override
    protected int countItems(SparseArrayCompat<List<NamedEntity>> data) {
        return totalCount;
    }

    private int typeOfItem(NamedEntity data) {
        // 0 for company rows, 1 for the two title ids, and 2 for every other entity and for null.
        return data instanceof CompanySummary
                ? 0
                : (data == null || data.id != SECTION_TITLE_ID && data.id != EXPANDABLE_TITLE_ID)
                ? 2
                : 1;
    }

    private static class CompanyRowHolder extends CompanyHolder {

        private CompanyRowHolder(View view) {
            super(view);
        }

        @Override
        public void bind(CompanySummary item, int position, LatLng callerLocation, MainActivity activity) {
            // The position argument is ignored; bindCompany always receives -1.
            bindCompany(item, -1, callerLocation, activity, true);
        }
    }

    private String findIconUrl(MainActivity activity, long id) {
        // Looks the id up among the activity's top categories and returns that entry's small icon,
        // or null when none matches.
        List<Metro> metros = activity.getUiController().getTopCategories();
        for (Metro metro : metros) {
            if (metro.id == id) {
                return metro.smallIconUrl;
            }
        }
        return null;
    }

    @Override
    protected View getItemView(NamedEntity data, int position, View convertView, ViewGroup parent) {
        int type = typeOfItem(data);
        MainActivity activity = YellViewHelper.getMainActivity(parent);
        if (type == 0) {//Company row
            CompanyRowHolder holder;
            if (convertView != null) {
                // Company rows keep their holder in the view tag, set when the row is first
                // inflated.
                holder = (CompanyRowHolder) convertView.getTag();
            } else {
                convertView = CommonUtils.inflateLayoutInto(activity, R.layout.ru_yell_item_company, parent);
                holder = new CompanyRowHolder(convertView);
                convertView.setTag(holder);
            }

            // The location is null when the parent has no MainActivity.
            holder.bind((CompanySummary) data, -1, activity != null ? activity.getLocation() : null, activity);

        } else if (type == 1) {//Section title
            TextView view;
            if (convertView instanceof TextView) {
                view = (TextView) convertView;
            } else {
                view = (TextView) CommonUtils.inflateLayoutInto(activity, R.layout.ru_yell_item_hint_text, parent);
            }
            // The text is the resource named by the decimal name, with a colon added unless it is
            // the expandable title while collapsed; a non-numeric name shows empty text.
            CommonUtils.setText(view, (CommonUtils.isDigits(data.name)
                    ? view.getResources().getString(Integer.parseInt(data.name)) + (showAllSection || data.id != EXPANDABLE_TITLE_ID ? ":" : "")
                    : ""));
            convertView = view;
        } else {
            ViewGroup layout;
            IconTitleHolder holder;
            if (convertView != null) {
                layout = (ViewGroup) convertView;
                holder = (IconTitleHolder) layout.getTag();
            } else {
                layout = (ViewGroup) CommonUtils.inflateLayoutInto(activity, R.layout.ru_yell_item_hint_simple, parent);
                holder = new IconTitleHolder(layout);
                layout.setTag(holder);
                convertView = layout;
            }
            String iconUrl = null;
            int iconId;
            if (data instanceof Category) {
                Category category = (Category) data;
                if (category instanceof Metro) {
                    iconUrl = ((Metro) category).smallIconUrl;
                } else {
                    // A category without its own Metro icon borrows its parent's icon, or its own
                    // entry's icon when parentId is not positive.
                    iconUrl = findIconUrl(activity, category.parentId > 0 ? category.parentId : category.id);
                }
                iconId = 0;
            } else {
                // Other rows get a local drawable chosen by type; a positive id with no other
                // match gets the city icon, anything else the history icon.
                iconId = data instanceof District
                        ? R.drawable.ru_yell_ic_hint_district
                        : data instanceof SubwayStation
                        ? R.drawable.ru_yell_ic_hint_subway
                        : data.id > 0
                        ? R.drawable.ru_yell_ic_hint_city
                        : R.drawable.ru_yell_ic_hint_history;
            }

            holder.setIconAndTitle(data.toString(), iconId);

            if (iconUrl != null) {
                // The remote icon is loaded after the title is set; iconId stays 0 on this path.
                ImageLoader.load(iconUrl, layout, 0);
            }
        }

        return convertView;
    }

    @Override
    protected NamedEntity getItemFor(SparseArrayCompat<List<NamedEntity>> chunks, int position) {
        int end = 0;
        // Maps a position to a row section by section; for example, sections [T, a, b] and a
        // collapsed [E, x] give T=0, a=1, b=2, E=3, and position 4 returns null.
        for (int i = 0; i < chunks.size(); i++) {
            List<NamedEntity> chunk = chunks.valueAt(i);
            // Every list holds at least its title at index 0, because getSectionList creates it
            // that way.
            if (showAllSection || chunk.get(0).id != EXPANDABLE_TITLE_ID) {
                if (position >= end && position < end + chunk.size()) {
                    return chunk.get(position - end);
                }
                end += chunk.size();
            } else {
                if (position == end) {
                    return chunk.get(0);
                }
                end++;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        NamedEntity data = getItem(position);
        return typeOfItem(data);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    private List<NamedEntity> getSectionList(int category) {
        int sectionId = sectionTypes.get(category);
        List<NamedEntity> list = getData().get(sectionId);
        if (list == null) {
            list = new ArrayList<NamedEntity>();
            // A new section starts with its title, and only the all-metros title is expandable.
            list.add(NamedEntity.create(category == R.string.ru_yell_all_metros ? EXPANDABLE_TITLE_ID : SECTION_TITLE_ID, category + ""));
            getData().put(sectionId, list);
        }
        return list;
    }

    private void refreshFlags() {
        // The expandable section opens here only when it is the sole section, so any add or filter
        // with other sections present collapses it again, even after enableShowAll.
        showAllSection = getData().size() == 1 && getData().valueAt(0).get(0).id == EXPANDABLE_TITLE_ID;
        recountItems();
    }

    private void recountItems() {
        totalCount = 0;
        // Walks backwards so removeAt does not shift the indices still to visit.
        for (int i = getData().size() - 1; i >= 0; i--) {
            List<NamedEntity> chunk = getData().valueAt(i);
            boolean isShowAll = chunk.get(0).id == EXPANDABLE_TITLE_ID;
            int size = chunk.size();
            // A section with more than one entry counts all its rows, or one when collapsed; a
            // title-only section is dropped, and dropping the expandable one turns showAllSection
            // off.
            if (size > 1) {
                if (showAllSection || !isShowAll) {
                    totalCount += size;
                } else {
                    totalCount++;
                }
            } else {
                getData().removeAt(i);
                if (isShowAll) {
                    showAllSection = false;
                }
            }
        }
    }

    public void addItems(int category, Collection<? extends NamedEntity> data) {
        // Empty input leaves everything unchanged and creates no section.
        if (CommonUtils.isEmptyCollection(data)) {
            return;
        }

        List<NamedEntity> list = getSectionList(category);
        for (NamedEntity item : data) {
            list.add(item);
        }

        refreshFlags();
    }

    public void addFilteredItems(int category, Collection<? extends NamedEntity> data, String filter) {
        if (CommonUtils.isEmptyCollection(data)) {
            return;
        }

        // A blank filter adds nothing; otherwise the match is a case-insensitive substring test,
        // so the filter " Bar " keeps "Sushi Bar".
        String lowered = CommonUtils.isBlank(filter) ? "" : filter.trim().toLowerCase();
        if (!CommonUtils.isBlank(lowered)) {
            List<NamedEntity> list = getSectionList(category);
            for (NamedEntity item : data) {
                if (item.name.toLowerCase().contains(lowered)) {
                    list.add(item);
                }
            }
        }

        // Runs even when nothing matched, so a section left with only its new title is dropped
        // again.
        refreshFlags();
    }

    public void filterItems(String filter) {
        String lowered = CommonUtils.isBlank(filter) ? "" : filter.trim().toLowerCase();
        if (!CommonUtils.isBlank(lowered)) {
            for (int i = 0; i < getData().size(); i++) {
                Iterator<NamedEntity> iterator = getData().valueAt(i).iterator();
                while (iterator.hasNext()) {
                    NamedEntity data = iterator.next();
                    // Titles always stay, while other entries lacking the filter text are removed
                    // from the stored lists, so a wider filter cannot bring them back without
                    // adding them again.
                    if (data.id != SECTION_TITLE_ID && data.id != EXPANDABLE_TITLE_ID && !data.name.toLowerCase().contains(lowered)) {
                        iterator.remove();
                    }
                }
            }

            refreshFlags();
        } else {
            // A blank filter empties every section.
            clearItems();
        }
    }

    public void enableShowAll() {
        if (!showAllSection) {
            showAllSection = true;
            // The recount can switch the flag back off when the expandable section holds only its
            // title, and the list is notified only when the flag survives it.
            recountItems();
            if (showAllSection) {
                notifyDataSetChanged();
            }
        }
    }

    public void clearItems() {
        // Nothing here notifies the list.
        getData().clear();

        showAllSection = false;
        totalCount = 0;
    }
}
