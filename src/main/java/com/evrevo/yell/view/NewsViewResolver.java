/*
 * Shows the signed-in user's news feed in a ViewFlipper. Child 1 holds the list, and child 0 is
 * shown when a first page comes back empty. setupView either requests the feed through
 * YellRestApi, passing this resolver and the flipper, or renders data it already has. populateView
 * adds a placeholder item with id -1 and stores the result's `till` value on the list's tag, and
 * every later request reads that tag back. The nested adapter picks a row layout per feed type and
 * fetches further pages with a skip offset. With no user signed in, a parent flipper, if
 * configured, is switched to its third child instead.
 */
package com.evrevo.yell.view;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.FeedNews;
import com.evrevo.yell.model.FeedResult;
import com.evrevo.yell.model.FeedType;
import com.evrevo.yell.model.User;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.UserRemarksAdapter;
import com.evrevo.yell.view.company.CompanyReviewListAdapter;

public class NewsViewResolver extends ContentViewResolver<FeedResult> {
    /**
     * Id of an ancestor ViewFlipper that gets switched when no user is signed in; -1 skips the
     * lookup entirely, which is how doLoadMore builds its throwaway resolver.
     */
    private final int parentFlipperId;

    public NewsViewResolver(int parentFlipperId) {
        super(R.id.news_layout, R.layout.news_view);
        this.parentFlipperId = parentFlipperId;
    }

    @Override
    public void initializeView(ViewGroup view) {
        // The adapter receives this resolver's viewId so doLoadMore can confirm the list still
        // sits inside this layout before requesting more.
        initializeListView(R.id.news_list, view, new NewsListAdapter(Util.app(view), viewId), null, false);
    }

    @Override
    public void setupView(ViewGroup view, Bundle state, FeedResult data) {
        // Null data means nothing is cached, so the list is cleared and fetched; otherwise the
        // list child is shown and filled directly without a request.
        if (data == null) {
            loadFeed((ViewFlipper)view);
        } else {
            ((ViewFlipper)view).setDisplayedChild(1);
            populateView(data, view, false);
        }
    }

    @Override
    public void populateView(FeedResult result, ViewGroup view, boolean append) {
        ListView listView = (ListView)view.findViewById(R.id.news_list);
        NewsListAdapter adapter = (NewsListAdapter)listView.getAdapter();

        // The placeholder carries id -1, the value isReusable checks to require a need_more_layout
        // row for it; the last argument to populateListResult is true only when this is not an
        // append.
        final FeedNews add = new FeedNews(FeedType.REVIEW);
        add.id = -1L; // marks the "load more" row
        populateListResult(result, adapter, add, !append);
        // This tag is the value Util.getLongFromTag reads in loadFeed and doLoadMore, so each
        // request continues from the last result's `till`.
        listView.setTag(result.till);
        // Only an empty first page flips to the empty child 0; an empty appended page leaves the
        // existing rows visible.
        if (result.list.isEmpty() && !append) {
            ((ViewFlipper)view).setDisplayedChild(0);
        }
    }

    private void loadFeed(ViewFlipper feedFlipper) {
        ListView listView = (ListView)feedFlipper.findViewById(R.id.news_list);
        NewsListAdapter adapter = (NewsListAdapter)listView.getAdapter();
        // Clearing and showing the list child happen before the request, so stale rows never show
        // while the feed loads.
        adapter.clear();
        feedFlipper.setDisplayedChild(1);
        if (Util.app(feedFlipper).U().hasUser()) {
            // A fresh load always starts at skip 0; later pages come from doLoadMore with a
            // non-zero skip.
            YellRestApi.getInstance().loadFeedNews(this, feedFlipper, Util.getLongFromTag(listView), 0);
        } else {
            // The parent is looked up only when an id was configured, and a missing ancestor is
            // tolerated by the null check below.
            ViewFlipper flipper = parentFlipperId == -1 ? null : (ViewFlipper)Util.findParentById(feedFlipper, parentFlipperId);
            if (flipper != null) {
                flipper.setDisplayedChild(2);
            }
        }
    }

    private static class NewsListAdapter extends UserRemarksAdapter<FeedNews> {
        private final int parentViewId;

        private NewsListAdapter(YellActivity context, int parentViewId) {
            super(context, R.layout.review_list_item, -1);
            this.parentViewId = parentViewId;
        }

        @Override
        protected User getUserFromItem(FeedNews element) {
            return element.user;
        }

        @Override
        protected String getTextFromItem(FeedNews element) {
            // Feed rows fill their own text in fillView, so no generic text is supplied.
            return null;
        }

        @Override
        protected void fillView(FeedNews item, View v) {
            switch (item.feedType) {
                case CHECKIN:
                    // Checkin rows show the date as day.month.year followed by the hour without
                    // padding and two-digit minutes.
                    setText(v, R.id.feed_checkin_date, DateFormat.format("dd.MM.yyyy H:mm", item.added));
                    setText(v, R.id.feed_checkin_user, item.user.name);
                    setText(v, R.id.feed_checkin_cmp_name, item.targetName);
                    break;
                case FOLLOWER:
                    setText(v, R.id.feed_follower_name, item.user.name);
                    break;
                case REVIEW:
                    // Review items reuse the company review list's row filler, which matches
                    // review_list_item chosen in createView.
                    CompanyReviewListAdapter.fillView(v, item);
                    break;
            }
        }

        @Override
        protected View createView(int pos, FeedNews item) {
            int layoutId;
            switch (item.feedType) {
                case CHECKIN:
                    layoutId = R.layout.feed_checkin_item;
                    break;
                case FOLLOWER:
                    layoutId = R.layout.feed_follower_item;
                    break;
                // REVIEW and any other feed type fall back to the review row layout.
                default:
                    layoutId = R.layout.review_list_item;
            }
            return Util.inflate(layoutId, getContext());
        }

        @Override
        protected boolean isReusable(View convertView, FeedNews item) {
            boolean reusable = true;
            // The placeholder row may only reuse a need_more_layout view; a null or any other
            // convertView forces a new one.
            if (item.getId() == -1L) {
                if (convertView == null || convertView.getId() != R.id.need_more_layout) {
                    reusable = false;
                }
            } else if (convertView == null) {
                reusable = false;
            } else {
                final int vid = convertView.getId();
                // A real item reuses a view only when its root id matches the layout createView
                // would inflate for that type; unknown types never reuse.
                switch (item.feedType) {
                    case CHECKIN:
                        if (vid != R.id.feed_checkin_item_layout) {
                            reusable = false;
                        }
                        break;
                    case FOLLOWER:
                        if (vid != R.id.feed_follower_item_layout) {
                            reusable = false;
                        }
                        break;
                    case REVIEW:
                        if (vid != R.id.review_item_layout) {
                            reusable = false;
                        }
                        break;
                    default:
                        reusable = false;
                }
            }
            return reusable;
        }

        @Override
        protected void doLoadMore(FeedNews item, ViewGroup parent, int skip) {
            // The request is skipped if the list is no longer inside this resolver's layout; the
            // list itself is the target, and its tag supplies the `till` cursor.
            ViewGroup view = Util.findParentById(parent, parentViewId);
            if (view != null) {
                YellRestApi.getInstance().loadFeedNews(new NewsViewResolver(-1), parent, Util.getLongFromTag(parent), skip);
            }
        }
    }
}
