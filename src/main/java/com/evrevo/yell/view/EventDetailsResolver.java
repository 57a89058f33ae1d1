/*
 * Shows one event: a header with name, date, description, company link, optional info lines and a
 * square photo pager, above a comment list that loads more on demand and accepts new comments.
 * setupView fills the screen from data carried by the history node. Without such data it hides the
 * header and requests the event by the eventId and editionId in the state bundle. The event id is
 * kept as the root view's tag and the edition id on the header block, so sendComment can address
 * the comment. The total comment count sits on the list's tag and decides whether a placeholder
 * row is appended for loading more.
 */
package com.evrevo.yell.view;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.EventComment;
import com.evrevo.yell.model.User;
import com.evrevo.yell.model.YellEventDetailed;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.PhotoPagerAdapter;
import com.evrevo.yell.view.adapter.UserRemarksAdapter;

import java.util.List;
import java.util.Map;

public class EventDetailsResolver
    extends CommentedViewResolver<YellEventDetailed>
{
    public EventDetailsResolver() {
        super(R.id.event_view_layout, R.layout.event_view, R.id.btn_add_comment);
    }

    @Override
    protected void initViewInternal(final ViewGroup v) {
        initBackButton(v, R.id.back_to_event_list);
        YellActivity app = Util.app(v);
        ListView commentList = (ListView)v.findViewById(R.id.event_comments);
        View header = Util.inflate(R.layout.event_view_header, app);
        // The header is added before the adapter is set, as older ListView versions require.
        // Adding it wraps the adapter, which is why other code goes through
        // getHeaderWrappedAdapter.
        commentList.addHeaderView(header);
        initializeListView(R.id.event_comments, v, new EventCommentsAdapter(app), null, false);

        ViewPager pager =  (ViewPager)v.findViewById(R.id.photo_pager);
        // The pager is square, as wide and as tall as the screen.
        int uw = Util.screenWidth(app);
        pager.setLayoutParams(new FrameLayout.LayoutParams(uw, uw, Gravity.FILL));

        v.findViewById(R.id.event_company_label).setOnClickListener(this);
    }

    @Override
    public void setupView(final ViewGroup v, final Bundle state, final YellEventDetailed data) {
        super.setupView(v, state, data);
        if (data == null) {
            //so load data from server
            getHeaderWrappedAdapter(v, R.id.event_comments).clear();
            toggle(v, R.id.event_view_header_layout, false);
            // Both ids must be positive. If either is missing, nothing is loaded and the screen
            // stays with the header hidden and no comments.
            long eventId = state.getLong("eventId", 0);
            long editionId = state.getLong("editionId", 0);
            if (eventId > 0 && editionId > 0) {
                ApiCall call = new ApiCall(ApiMethod.EVENT_GET);
                call.addParam("id", eventId + "");
                call.addParam("edition_id", editionId + "");
                YellRestApi.getInstance().loadEventDetails(call, this, v);
            }
        } else {
            populateView(data, v, false);
        }
    }

    @Override
    public void populateView(YellEventDetailed ev, ViewGroup v, boolean append) {
        // These two tags are read back by sendComment to build the add-comment call.
        v.setTag(ev.id);
        v.findViewById(R.id.event_header_block).setTag(ev.editionId);
        setText(ev.name, v, R.id.event_label);
        setText(android.text.format.DateFormat.format("H:mm d MMM yyyy", ev.when), v, R.id.event_date_label);
        setText(ev.description, v, R.id.event_description);

        Button cBtn = (Button)v.findViewById(R.id.event_company_label);
        if (ev.companyName != null) {
            cBtn.setText(ev.companyName);
            cBtn.setTag(ev.companyId);
        } else {
            cBtn.setText("");
            cBtn.setTag(0L);
        }

        YellActivity ctx = Util.app(v);
        setInfo(ctx, ev.price, v, R.id.event_price, R.string.enter_price);
        setInfo(ctx, ev.category, v, R.id.event_category, R.string.category);
        setInfo(ctx, ev.webUrl, v, R.id.event_website, R.string.website_title);
        setInfo(ctx, ev.ticketUrl, v, R.id.event_tickets, R.string.get_tickets);
        ViewPager pager =  (ViewPager)v.findViewById(R.id.photo_pager);
        pager.setAdapter(new PhotoPagerAdapter(ctx, ev.photos));

        // The header is hidden while loading from the server and shown here once data is present.
        toggle(v, R.id.event_view_header_layout, true);
        ListView lv = (ListView)v.findViewById(R.id.event_comments);
        lv.setTag(ev.commentCount);
        EventCommentsAdapter adapter = (EventCommentsAdapter)getHeaderWrappedAdapter(lv);
        populateList(ev.comments, adapter, true);
        // A placeholder row is appended if the event has more comments than were delivered; its
        // targetId carries the event id for doLoadMore. For example, a count of 25 with 10
        // comments loaded gives 11 rows.
        if (adapter.getCount() < ev.commentCount) {
            adapter.add(EventComment.empty(ev.id));
        }
        lv.setSelectionFromTop(0, 0);
    }

    @Override
    public void onClick(final View v) {
        // super runs first so the comment buttons keep working. The company label opens the
        // company only when its tag holds a positive id.
        super.onClick(v);
        if (v.getId() == R.id.event_company_label) {
            long cid = Util.getLongFromTag(v);
            if (cid > 0) {
                Util.app(v).loadCompanyView(cid);
            }
        }
    }

    @Override
    protected void sendComment(final Map<String, String> params, final View sBtn) {
        ViewGroup v = getContentView(sBtn);
        ApiCall call = new ApiCall(ApiMethod.ADD_EVENT_COMMENT, params);
        // Both ids come from the tags that populateView set, so a comment can be sent only after
        // the event has been shown.
        call.addParam("id", Util.getLongFromTag(v) + "");
        call.addParam("edition_id", Util.getLongFromTag(v.findViewById(R.id.event_header_block)) + "");
        YellRestApi.getInstance().addEventComment(call, new AddedEventCommentPopulator(viewId), v);
    }

    private void setInfo(final YellActivity ctx, final String value, final ViewGroup v, final int textId,
                         final int labelId) {
        // value.trim runs only when the value is not blank, so a null value is never dereferenced.
        // Blank values hide the line; otherwise the label is bolded, as in "<b>Website:</b>
        // value".
        boolean visible = !Util.isBlank(value);
        setText(visible ? Html.fromHtml("<b>" + ctx.getString(labelId) + ":</b> " + value.trim()) : "", v, textId);
        toggle(v, textId, visible);
    }

    private static class EventCommentsAdapter extends UserRemarksAdapter<EventComment> {

        public EventCommentsAdapter(final YellActivity context) {
            super(context, R.layout.event_comment_item, R.id.comment_text);
        }

        @Override
        protected void doLoadMore(final EventComment last, final ViewGroup v, final int count) {
            // The placeholder is the last row, so last.targetId is the event id. skip is the
            // number of rows already in the adapter.
            ApiCall call = new ApiCall(ApiMethod.EVENT_COMMENTS);
            call.addParam("id", "" + last.targetId);
            call.addParam("skip", "" + count);
            YellRestApi.getInstance().loadEventComments(call, new EventCommentsPopulator(v.getId()), v,
                                                        true);
        }

        @Override
        protected User getUserFromItem(final EventComment item) {
            return item.user;
        }

        @Override
        protected String getTextFromItem(final EventComment item) {
            return item.text;
        }

        @Override
        protected void fillView(final EventComment item, final View v) {
            setText(v, R.id.comment_date, DateFormat.format("dd.MM.yyyy", item.added));
        }
    }

    private static class EventCommentsPopulator extends ContentViewPopulator<List<EventComment>> {

        private EventCommentsPopulator(final int viewId) {
            super(viewId);
        }

        @Override
        public void populateView(final List<EventComment> data, final ViewGroup v, final boolean append) {
            ListView lv = (ListView)v.findViewById(R.id.event_comments);
            EventCommentsAdapter adapter = (EventCommentsAdapter)getHeaderWrappedAdapter(v, R.id.event_comments);
            // Placeholders have negative ids. Removing one first keeps it out of the middle of the
            // list once the new page is added.
            if (!adapter.isEmpty()) {
                EventComment lastComment = adapter.getItem(adapter.getCount() - 1);
                if (lastComment.id < 0) {
                    //this could be empty comment used for displaying progress bar. remove it
                    adapter.remove(lastComment);
                }
            }
            populateList(data, adapter, !append);
            int commentCount = Util.getCountFromTag(lv);
            // Continuing the example: 10 real rows plus a page of 10 gives 20, and 25 > 20 adds a
            // new placeholder. A later page of 5 reaches 25 and adds none. An empty page also adds
            // none, which stops further loading.
            if (commentCount > adapter.getCount() && data != null && !data.isEmpty()) {
                adapter.add(EventComment.empty(data.get(0).targetId));
            }
        }
    }

    private static class AddedEventCommentPopulator extends ContentViewPopulator<EventComment> {

        private AddedEventCommentPopulator(final int viewId) {
            super(viewId);
        }

        @Override
        public void populateView(final EventComment data, final ViewGroup v, final boolean append) {
            final ListView lv = (ListView)v.findViewById(R.id.event_comments);
            EventCommentsAdapter adapter = (EventCommentsAdapter)getHeaderWrappedAdapter(lv);
            // A new comment goes to the top of the list.
            adapter.insert(data, 0);
            // Posted so the selection is applied after the list has taken the inserted row.
            lv.post(new Runnable() {
                @Override
                public void run() {
                    lv.setSelectionAfterHeaderView();
                }
            });
        }
    }
}
