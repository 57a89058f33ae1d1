/*
 * Paged list of custom fields that is flattened into one sequence of field headers and their
 * values, for access by index. flatten must run before size, getItem or groupOf, which otherwise
 * throw IllegalStateException. After flatten, itemGroupIndex maps each value's flat position to
 * its field's index in items.
 */
package com.evrevo.yell.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CustomFieldList extends PagedList<CustomField>
        implements Serializable {

    public boolean grouped;
    public long selectedId;

    private ArrayList<NamedEntity> flatItems;
    private HashMap<Integer, Integer> itemGroupIndex;

    private void checkFlattened() {
        if (this.flatItems == null) {
            throw new IllegalStateException("Customfield list is not flattened");
        }
    }

    public int size() {
        checkFlattened();
        return this.flatItems.size();
    }

    public CustomField groupOf(NamedEntity item) {
        checkFlattened();
        final CustomField result;
        if (item instanceof CustomField) {
            result = (CustomField) item;
        } else {
            // indexOf scans the flat list. An item that is not found gives -1, which has no map
            // entry, so the result is null.
            final Integer groupIndex = this.itemGroupIndex.get(this.flatItems.indexOf(item));
            result = groupIndex == null ? null : this.items.get(groupIndex);
        }
        return result;
    }

    public NamedEntity getItem(int index) {
        checkFlattened();
        return this.flatItems.get(index);
    }

    @SuppressLint("UseSparseArrays")
    public void flatten(boolean ignoreGrouping) {
        if (this.flatItems == null) {
            this.flatItems = new ArrayList<NamedEntity>();
        }
        if (this.itemGroupIndex == null) {
            this.itemGroupIndex = new HashMap<Integer, Integer>();
        }

        final ArrayList<NamedEntity> flatItems = this.flatItems;
        final HashMap<Integer, Integer> itemGroupIndex = this.itemGroupIndex;

        flatItems.clear();
        itemGroupIndex.clear();

        int counter = 0;
        for (int catIndex = 0; catIndex < items.size(); ++catIndex) {
            final CustomField category = items.get(catIndex);
            // With grouping, each field takes a header slot before its values. For example, fields
            // A (2 values) and B (1 value) give A=0, a1=1, a2=2, B=3, b1=4 and the map {1:0, 2:0,
            // 4:1}. With ignoreGrouping the headers are left out, so the first value sits at 0.
            if (!ignoreGrouping) {
                flatItems.add(category);
                ++counter;
            }

            for (NamedEntity item : category.values) {
                flatItems.add(item);
                itemGroupIndex.put(counter, catIndex);
                ++counter;
            }
        }
    }
}
