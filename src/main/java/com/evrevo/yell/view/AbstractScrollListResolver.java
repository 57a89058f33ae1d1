/*
 * Base for screens built around a horizontal Gallery of items, with an optional two-button radio
 * switch. initializeView runs once per inflated view: it wires a subclass-made adapter to the
 * gallery and registers this object as the gallery's item-click listener and the switch's check
 * listener. setupView then either shows data carried in from the history node or empties the
 * gallery and has the subclass fetch data.
 */
package com.evrevo.yell.view;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.ListResult;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

public abstract class AbstractScrollListResolver<T, V extends ListResult<T>>
    extends ContentViewResolver<V>
    implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener
{
    protected final int scrollId;
    protected final int switchId;

    public AbstractScrollListResolver(final int viewId, final int resourceId,
                                      final int scrollId, final int switchId) {
        super(viewId, resourceId);
        this.scrollId = scrollId;
        this.switchId = switchId;
    }

    @Override
    public void initializeView(final ViewGroup v) {
        final YellActivity app = Util.app(v);
        YellArrayAdapter<T> adapter = createAdapter(app);
        Gallery mainScroll = (Gallery)v.findViewById(scrollId);
        mainScroll.setAdapter(adapter);
        mainScroll.setOnItemClickListener(this);
        // Spacing is a sixteenth of the screen width, rounded down; a 480-pixel-wide screen gives
        // 30.
        mainScroll.setSpacing((int)Math.floor(Util.screenWidth(app)/16));
        // -1 means there is no switch. Otherwise the group's first two children must be
        // RadioButtons, and both report to this object's onCheckedChanged.
        if (switchId != -1) {
            RadioGroup searchSwitch = (RadioGroup)v.findViewById(switchId);
            RadioButton btn = (RadioButton)searchSwitch.getChildAt(0);
            btn.setOnCheckedChangeListener(this);
            btn = (RadioButton)searchSwitch.getChildAt(1);
            btn.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void setupView(final ViewGroup v, final Bundle state, final V data) {
        Gallery mainScroll = (Gallery)v.findViewById(scrollId);
        // Data already present is shown by replacing, not appending. Without data, the gallery is
        // emptied first so that stale items are gone while requestData fetches new ones.
        if (data != null) {
            populateView(data, v, false);
        } else {
            ArrayAdapter<T> adapter = (ArrayAdapter<T>)mainScroll.getAdapter();
            adapter.clear();
            requestData(v, state);
        }
    }

    protected abstract void requestData(final ViewGroup v, final Bundle state);

    protected abstract YellArrayAdapter<T> createAdapter(final YellActivity app);
}
