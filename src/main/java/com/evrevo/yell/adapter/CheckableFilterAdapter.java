/*
 * Shows a filter list of custom fields as three kinds of rows: a sort row with two choices,
 * non-clickable group headers, and checkbox rows for each value plus an optional footer. setItems
 * prunes the incoming CustomFieldList. rebuildItems then copies the ids in selectedIds into each
 * group's valueIds, moves the sort row, the shortlisted group and the footer to the front, and
 * flattens the list before the base adapter stores it. Clicks change valueIds directly and redraw
 * only the touched view, and getSelection reads every valueIds back into one id list. The sort row
 * and the footer hold an on/off flag as a single marker id in their own valueIds.
 */
package com.evrevo.yell.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.yell.R;
import com.evrevo.yell.model.CustomField;
import com.evrevo.yell.model.CustomFieldList;
import com.evrevo.yell.model.NamedEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CheckableFilterAdapter extends DataListAdapter<NamedEntity, CustomFieldList> implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * View type codes returned by getItemViewType; getViewTypeCount reports three, so they must
     * stay within 0..2.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SORT = 1;
    private static final int TYPE_CHECKBOX  = 2;

    // pseudo field shown as the sort order row
    private final CustomField anyItem = new CustomField(-1);

    /**
     * Saved selection that rebuildItems copies into each group's valueIds; it also holds the
     * sort-row and footer ids when getSelection recorded them as on.
     */
    private final ArrayList<Long> selectedIds = new ArrayList<Long>();

    @Override
    public void setData(CustomFieldList data) {
        // Routed through setItems so every list is pruned and rebuilt before the base adapter
        // stores it.
        setItems(data);
    }

    @Override
    protected View getItemView(NamedEntity data, int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        int type = typeOf(data);
        if (type == TYPE_CHECKBOX) {
            TextView view;
            if (convertView instanceof TextView) {
                view = (TextView) convertView;
            } else {
                view = (TextView) CommonUtils.inflateLayout(context, R.layout.ru_yell_item_field_checkbox);
            }
            // The footer's checkbox reflects its on/off marker rather than membership in a group.
            if (isFooterItem(data)) {
                if (CommonUtils.isBlank(data.name)) {
                    // A blank footer name is replaced once with a string resource; the text is
                    // written into the entity, so later binds keep it.
                    data.name = context.getString(R.string.ru_yell_working_now);
                }
                boolean selected = isAnySelected((CustomField) data);
                setCheckboxState(view, selected);
            } else {
                updateCheckbox(view, data);
            }
            view.setText(data.name);
            convertView = view;
        } else if (type == TYPE_SORT) {
            ViewGroup view;
            if (CommonUtils.isBlank(data.name)) {
                // Same default-name rule as the footer: the combined sort label is stored in the
                // entity the first time it is blank.
                data.name = context.getString(R.string.ru_yell_sort_by) + ' ' + context.getString(R.string.ru_yell_by_distance);
            }
            // getItemViewType keeps sort rows in their own recycle pool, so a non-null convertView
            // here is an earlier sort row and can be cast without a check.
            boolean createView = convertView == null;
            if (!createView) {
                view = (ViewGroup) convertView;
            } else {
                view = (ViewGroup) CommonUtils.inflateLayout(context, R.layout.ru_yell_item_field_sortby);
            }

            // The layout must hold the two choices inside its second child; onClick relies on the
            // same structure.
            ViewGroup valuesLayout = (ViewGroup) view.getChildAt(1);
            View value1 = valuesLayout.getChildAt(0);
            View value2 = valuesLayout.getChildAt(1);
            // Listeners are attached only to fresh views; recycled ones keep theirs.
            if (createView) {
                value1.setOnClickListener(this);
                value2.setOnClickListener(this);
            }

            boolean selected = isAnySelected((CustomField) data);
            // The first choice is lit when the marker is off, the second when it is on.
            value1.setSelected(!selected);
            value2.setSelected(selected);
            convertView = view;
        } else {
            if (convertView == null) {
                convertView = CommonUtils.inflateLayout(context, R.layout.ru_yell_item_field_label);
            }
            CommonUtils.setText((TextView) convertView, data.name);
        }
        return convertView;
    }

    @Override
    protected int countItems(CustomFieldList data) {
        return data.size();
    }

    @Override
    protected NamedEntity getItemFor(CustomFieldList data, int position) {
        return data.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever rebuildItems reorders the list.
        return position;
    }

    private boolean isFooterItem(NamedEntity data) {
        // -2 marks the footer row that setItems appends for grouped lists.
        return data instanceof CustomField && data.id == -2;
    }

    private int typeOf(NamedEntity data) {
        // anyItem maps to the sort row, any other CustomField except the footer is a header, and
        // plain values and the footer are checkbox rows.
        return data == anyItem ? TYPE_SORT : data instanceof CustomField && !isFooterItem(data) ? TYPE_HEADER : TYPE_CHECKBOX;
    }

    @Override
    public int getItemViewType(int position) {
        return typeOf(getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers do not react to item clicks.
        return typeOf(getItem(position)) != TYPE_HEADER;
    }

    @Override
    public void onClick(View v) {
        ViewGroup root = (ViewGroup) v.getParent();
        // v is one of the two choices: index 1, the second, switches the marker on, and index 0
        // switches it off.
        boolean fieldAll = root.indexOfChild(v) == 1;
        CustomField field = anyItem;
        applyAnySelected(field, fieldAll);

        // Both choices are restyled in place, so the sort row needs no notifyDataSetChanged.
        root.getChildAt(0).setSelected(!fieldAll);
        root.getChildAt(1).setSelected(fieldAll);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The header label is also a TextView, so the typeOf check below is what limits this to
        // checkbox rows.
        if (view instanceof TextView) {
            Object obj = parent.getItemAtPosition(position);
            if (obj instanceof NamedEntity) {
                boolean selected;
                NamedEntity data = (NamedEntity) obj;
                if (typeOf(data) == TYPE_CHECKBOX) {
                    TextView checkbox = (TextView) view;
                    if (isFooterItem(data)) {
                        // The footer flips its own marker instead of touching a group.
                        selected = isAnySelected((CustomField) data);
                        applyAnySelected((CustomField) data, !selected);
                    } else {
                        // A value toggles its own id in the valueIds of the group that contains
                        // it; for example, a group with valueIds [5] and a click on value 7 gives
                        // [5, 7], and a second click gives [5] again.
                        CustomField field = findGroup(data);
                        if (field != null) {
                            selected = field.valueIds.contains(data.id);
                            if (selected) {
                                field.valueIds.remove(data.id);
                            } else {
                                field.valueIds.add(data.id);
                            }
                        } else {
                            // With no group found nothing changes, and selected=true makes the
                            // checkbox draw unchecked.
                            selected = true;
                        }
                    }
                    // Redraws only this checkbox, using the inverse of the state read before the
                    // toggle.
                    setCheckboxState(checkbox, !selected);
                }
            }
        }
    }

    private void updateCheckbox(TextView v, NamedEntity data) {
        CustomField field = findGroup(data);
        // A value that belongs to no group shows unchecked.
        boolean selected = field != null && field.valueIds.contains(data.id);
        setCheckboxState(v, selected);
    }

    private void setCheckboxState(TextView v, boolean selected) {
        v.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected ? R.drawable.ru_yell_checkbox_active : R.drawable.ru_yell_checkbox_outline, 0);
    }

    private void syncSelection(CustomField field, long id) {
        // A marker row is on when its own id was among the saved selection.
        boolean selected = selectedIds.contains(id);
        applyAnySelected(field, selected);
    }

    private void applyAnySelected(CustomField field, boolean selected) {
        // Clearing first leaves the list either empty (off) or exactly [1] (on), the only form
        // isAnySelected accepts.
        field.valueIds.clear();
        if (selected) {
            field.valueIds.add(1L);//fake id
        }
    }

    private boolean isAnySelected(CustomField field) {
        // Any other content, such as two entries or a different id, counts as off.
        return field.valueIds.size() == 1 && field.valueIds.get(0) == 1L;
    }

    private CustomField findGroup(NamedEntity data) {
        CustomFieldList fields = getData();
        // Null when no data has been set; groupOf decides which field owns the value.
        return fields == null ? null : fields.groupOf(data);
    }

    /*
     * Data and filtering
     */

    private void rebuildItems(CustomFieldList fields) {
        CustomField footerItem = null;
        CustomField shortListItem = null;
        if (fields != null) {
            // Removal goes through the iterator because the list is changed while it is walked.
            Iterator<CustomField> items = fields.items.iterator();
            while (items.hasNext()) {
                CustomField item = items.next();
                // Each footer found is removed and only the last one is put back, so a list that
                // got a second footer from a repeated setItems ends with one.
                if (isFooterItem(item)) {
                    syncSelection(item, -2);
                    items.remove();
                    footerItem = item;
                } else if (item == anyItem) {
                    // The sort row is taken out here and reinserted at the front after the loop.
                    items.remove();
                } else {
                    // A group's checked values are recomputed from selectedIds, keeping only ids
                    // that occur among its own values.
                    item.valueIds.clear();
                    for (NamedEntity entry : item.values) {
                        if (selectedIds.contains(entry.id)) {
                            item.valueIds.add(entry.id);
                        }
                    }
                    // The group whose id equals selectedId is lifted out so it can sit near the
                    // top; a selectedId of zero or less means no such group.
                    if (fields.selectedId > 0 && item.id == fields.selectedId) {
                        shortListItem = item;
                        items.remove();
                    }
                }
            }

            if (footerItem != null) {
                // Inserts at index 0 run in reverse of the final order, which is sort row,
                // shortlisted group, footer, then the rest.
                fields.items.add(0, footerItem);
            }
            if (shortListItem != null) {
                fields.items.add(0, shortListItem);
            }

            syncSelection(anyItem, -1);
            fields.items.add(0, anyItem);

            // flatten runs after every reordering step, so it sees the final order of items.
            fields.flatten(false);
        }

    }

    public void setItems(CustomFieldList fields) {
        if (fields != null) {
            boolean footer = false;
            Iterator<CustomField> items = fields.items.iterator();
            while (items.hasNext()) {
                CustomField item = items.next();
                // Grouped lists are kept as they are and get a footer only when they have at least
                // one field.
                if (fields.grouped) {
                    footer = true;
                } else {
                    if (item == anyItem || isFooterItem(item) || item.values.isEmpty()) {// remove predefined "Any", footer and empty items
                        items.remove();
                        continue;
                    }
                }
            }
            if (footer) {
                fields.items.add(new CustomField(-2));
            }
        } else {
            // A null list becomes an empty one, so rebuildItems still adds the sort row.
            fields = new CustomFieldList();
        }

        rebuildItems(fields);

        // Handed to the base adapter only after pruning and rebuilding.
        super.setData(fields);
    }

    public void setSelectedIds(List<Long> selection) {
        // Replaces rather than merges; a null selection clears everything.
        selectedIds.clear();
        if (selection != null) {
            selectedIds.addAll(selection);
        }
        // The rebuild pushes the new ids into each group and marker before the list redraws.
        rebuildItems(getData());
        notifyDataSetChanged();
    }

    public ArrayList<Long> getSelection() {
        // selectedIds is rewritten from the current rows, so a later rebuild restores what the
        // user now sees.
        selectedIds.clear();
        CustomFieldList data = getData();
        ArrayList<Long> selected = new ArrayList<Long>();
        if (data != null) {
            for (CustomField field : data.items) {
                if (field == anyItem) {
                    if (isAnySelected(field)) {
                        // Marker rows report their own id, which rebuildItems later looks up as -1
                        // for the sort row and -2 for the footer.
                        selectedIds.add(field.id);
                        selected.add(field.id);
                    }
                } else if (isFooterItem(field)) {
                    if (isAnySelected(field)) {
                        selectedIds.add(field.id);
                        selected.add(field.id);
                    }
                } else if (!field.valueIds.isEmpty()) {
                    selectedIds.addAll(field.valueIds);
                    selected.addAll(field.valueIds);
                }
            }
        }
        return selected;
    }

    public boolean hasItems() {
        CustomFieldList fields = getData();
        // The sort row is first after every rebuild, so in practice this needs more than one
        // entry.
        if (fields != null && fields.items.size() > 1) {
            for (CustomField field : fields.items) {
                if (field != anyItem) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean setAnySelected(boolean selected) {
        // Returns true only when the state changed; nothing here redraws the list.
        if (selected != isAnyItemSelected()) {
            applyAnySelected(anyItem, selected);
            return true;
        }
        return false;
    }

    public boolean isAnyItemSelected() {
        return isAnySelected(anyItem);
    }

    public void clearSelection() {
        // With selectedIds empty, the rebuild unchecks every value and turns both markers off.
        selectedIds.clear();
        CustomFieldList fields = getData();
        rebuildItems(fields);
        notifyDataSetChanged();
    }
}
