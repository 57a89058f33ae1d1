/*
 * Shows each rubric's name and an optional icon in a list row. The icon is looked up by rubric id
 * in a map built once at construction from two parallel typed-array resources.
 */
package com.evrevo.yell.view.adapter;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.Rubric;

import java.util.HashMap;
import java.util.Map;

public class RubricAdapter extends YellArrayAdapter<Rubric> {

    private final Map<Long, Integer> rubricIcons;

    public RubricAdapter(YellActivity context, int rubricIdsResId, int rubricIconsResId) {
        super(context, R.layout.rubric_list_item, true);

        rubricIcons = createIconBundle(context.getResources(), rubricIdsResId, rubricIconsResId);
    }

    @Override
    protected void fillView(int pos, Rubric r, View v, ViewGroup parent) {
        final ImageView icon = (ImageView) v.findViewById(R.id.rubric_list_icon);

        // Rows are recycled, so a rubric without an icon gets empty_normal and GONE explicitly;
        // otherwise the previous rubric's icon would remain visible.
        final Integer resId = rubricIcons.get(r.id);
        icon.setImageResource(resId != null ? resId : R.drawable.empty_normal);
        icon.setVisibility(resId != null ? View.VISIBLE : View.GONE);

        final TextView rName = (TextView) v.findViewById(R.id.rubric_list_name);
        rName.setText(r.name);
    }

    private static Map<Long, Integer> createIconBundle(Resources resources, int idArrId, int iconArrId) {
        final Map<Long, Integer> icons = new HashMap<Long, Integer>();
        final TypedArray rubIds = resources.obtainTypedArray(idArrId);
        final TypedArray rubIconIds = resources.obtainTypedArray(iconArrId);

        // The arrays are paired by index, and the id array's length drives the loop. A missing id
        // reads as 0 and a missing icon as -1, both stored as-is. A repeated id keeps the last
        // icon.
        for (int i = 0; i < rubIds.length(); ++i) {
            final int rubId = rubIds.getInteger(i, 0);
            final int resId = rubIconIds.getResourceId(i, -1);

            icons.put((long) rubId, resId);
        }

        // TypedArrays must be recycled after use; both are recycled only after the map is filled.
        rubIds.recycle();
        rubIconIds.recycle();

        return icons;
    }
}
