/*
 * Shows events in a horizontally scrolling Gallery with a radio switch between in-city and world
 * events, requesting them through YellRestApi.loadEvents with this resolver receiving the result.
 * requestData reads the switch to pick the search, and populateView fills the adapter, restores
 * the selection and brings the switch in line with the edition of the result. The switch's tag
 * marks whether a check change came from code, so onCheckedChanged reloads only on a user's
 * choice. The Gallery's tag carries the edition id that the adapter's doLoadMore reads when it
 * requests the next page with a skip offset.
 */
package com.evrevo.yell.view;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.EventListResult;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.YellEvent;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.ContinuousLoadArrayAdapter;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

public class EventsScrollListResolver extends AbstractScrollListResolver<YellEvent, EventListResult> {

    public EventsScrollListResolver() {
        super(R.id.events_scroll_layout, R.layout.events_scroll_view, R.id.events, R.id.events_switch);
    }

    @Override
    protected YellArrayAdapter<YellEvent> createAdapter(YellActivity context) {
        return new EventsScrollAdapter(context);
    }

    @Override
    protected void requestData(ViewGroup view, Bundle args) {
        RadioGroup gSwitch = (RadioGroup) view.findViewById(switchId);
        boolean isWorldEvents = gSwitch.getCheckedRadioButtonId() == R.id.radio_world;
        // The in-city flag is the negation of the world button being checked, the same flag
        // onCheckedChanged derives from the in-city button.
        YellRestApi.getInstance().loadEvents(new ApiCall(ApiMethod.EVENTS_SEARCH), this, view, !isWorldEvents, false);
    }

    @Override
    public void populateView(EventListResult data, ViewGroup view, boolean append) {
        Gallery scroll = (Gallery) view.findViewById(scrollId);
        // doLoadMore reads this id back from the adapter's parent to keep further pages within the
        // same edition.
        scroll.setTag(Long.valueOf(data.editionId));
        EventsScrollAdapter adapter = (EventsScrollAdapter) scroll.getAdapter();

        int scrollPos = scroll.getFirstVisiblePosition();
        // When populateListResult reports that it added the empty trailing item, the count below
        // leaves it out so the selection never lands on it; for example 10 events plus that item
        // give a count of 11 and nCount 10, so the last selectable index is 9.
        boolean added = populateListResult(data, adapter, YellEvent.empty(), !append);
        int nCount = adapter.getCount() - (!added ? 0 : 1);

        if (nCount > 0) {
            if (append) {
                // A negative first visible position, meaning nothing is shown yet, becomes
                // MAX_VALUE so the min clamps to the last real item, index 9 in the example above.
                if (scrollPos < 0) scrollPos = Integer.MAX_VALUE;
                scroll.setSelection(Math.min(scrollPos, nCount - 1));
            } else
                scroll.setSelection(0);
        }
        // A positive edition id means an in-city result; zero or below means world events.
        int checkId = data.editionId > 0 ? R.id.radio_incity : R.id.radio_world;
        RadioGroup gSwitch = (RadioGroup) view.findViewById(switchId);
        if (gSwitch.getCheckedRadioButtonId() != checkId) {
            // Clearing the tag before check() lets onCheckedChanged see this change as coming from
            // code: it only restores the tag and does not reload what was just loaded.
            gSwitch.setTag(null);
            gSwitch.check(checkId);
        } else {
            gSwitch.setTag(Boolean.TRUE);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The listener fires for the button being unchecked as well, so only the newly checked one
        // goes on.
        if (compoundButton.isChecked() && compoundButton instanceof RadioButton) {
            RadioButton rBtn = (RadioButton) compoundButton;
            RadioGroup rg = (RadioGroup) rBtn.getParent();
            if (rg.getTag() == null) {
                rg.setTag(Boolean.TRUE);
            } else {
                boolean z = rBtn.getId() == R.id.radio_incity;
                YellRestApi.getInstance().loadEvents(new ApiCall(ApiMethod.EVENTS_SEARCH), this, getContentView(rg), z, false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        YellEvent ev = (YellEvent) adapterView.getItemAtPosition(i);
        // Placeholder items and events without a positive id and edition id are not opened.
        if (ev == null || ev.id < 1 || ev.editionId < 1) return;
        HistoryNode node = new HistoryNode(HistoryNode.Type.EVENT);
        node.state.putLong("eventId", ev.id);
        node.state.putLong("editionId", ev.editionId);
        Util.app(adapterView).pushView(node);
    }

    private static class EventsScrollAdapter extends ContinuousLoadArrayAdapter<YellEvent> {

        private EventsScrollAdapter(YellActivity context) {
            super(context, R.layout.event_list_item, true);
        }

        @Override
        protected View createView(int pos, YellEvent item) {
            View view = super.createView(pos, item);
            // Each item is 11/16 of the screen wide; a 480-pixel screen gives 330.
            int d = (int) Math.floor(Util.screenWidth(getContext()) * 11 / 16);
            // Child 1 of the photo switcher holds the image and is sized square; child 0 is what
            // the loading item shows.
            ImageView imv = (ImageView) (((ViewSwitcher) view.findViewById(R.id.event_main_photo)).getChildAt(1));
            imv.setLayoutParams(new FrameLayout.LayoutParams(d, d, Gravity.FILL));
            view.setLayoutParams(new Gallery.LayoutParams(d, Gallery.LayoutParams.WRAP_CONTENT));
            return view;
        }

        @Override
        protected void doLoadMore(YellEvent item, ViewGroup parent, int skip) {
            ApiCall call = new ApiCall(ApiMethod.EVENTS_SEARCH);
            // With no positive edition id no edition_id parameter is sent, so the next page is not
            // limited to one edition.
            long editionId = Util.getLongFromTag(parent);
            if (editionId > 0)
                call.addParam("edition_id", "" + editionId);
            call.addParam("skip", "" + skip);
            // A fresh resolver delivers the page into the enclosing events_scroll_layout, found by
            // walking up from the Gallery.
            YellRestApi.getInstance().loadEvents(call, new EventsScrollListResolver(), Util.findParentById(parent, R.id.events_scroll_layout), false, true);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void fillView(int pos, YellEvent ev, View v, ViewGroup parent) {
            YellActivity ctx = getContext();
            ViewSwitcher vs = ((ViewSwitcher) v.findViewById(R.id.event_main_photo));
            TextView evDateview = (TextView) v.findViewById(R.id.event_date);
            TextView evTitle = (TextView) v.findViewById(R.id.event_title);

            // Rendering the placeholder item is what asks for the next page: it shows the loading
            // state and calls loadMore.
            if (ev.id == -1) {
                vs.setDisplayedChild(0);
                evDateview.setVisibility(View.INVISIBLE);
                evTitle.setText(ctx.getString(R.string.receiving_response) + "...");
                evTitle.setGravity(Gravity.CENTER);
                loadMore(ev, parent);
            } else {
                Util.app(v).addImageLoad(ev.lastPhoto, vs);
                evDateview.setText(android.text.format.DateFormat.format("H:mm d MMM yyyy", ev.when));
                evDateview.setVisibility(View.VISIBLE);
                evTitle.setText(ev.name);
                evTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
        }
    }
}
