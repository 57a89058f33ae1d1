/*
 * Shows bookmarked companies in a company gallery. requestData reads the bookmark ids from app
 * state and asks the REST API for those companies, and setupView adds a removal hint to the bottom
 * label. The adapter adds a remove button to each item and tags it with the company id in
 * fillView. BookmarkRemoveListener reads that tag, deletes the id from the stored array and
 * removes the item from the gallery adapter. Paging is disabled because both load-more factories
 * return null, and no trailing extra item is ever added.
 */
package com.evrevo.yell.view.search;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevo.yell.AppState;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

import java.util.Arrays;

public class BookmarksScrollResolver extends CompanyScrollResolver {
    public BookmarksScrollResolver() {
        // A switch id of -1 makes CompanyScrollResolver.populateView skip all radio-switch
        // handling.
        super(R.id.companies_labeled_layout, R.layout.companies_list, -1);
    }

    @Override
    protected void requestData(ViewGroup view, Bundle state) {
        ApiCall call = new ApiCall(ApiMethod.COMPANY_GET);
        // the bookmarked ids, comma-separated
        long[] ids = Util.app(view).S().getLongArray(AppState.BOOKMARKS.name);
        // Arrays.toString gives "[3, 7, 12]", and the regex strips brackets and spaces, leaving
        // "3,7,12". With no stored bookmarks, an empty string is sent.
        call.addParam("ids", ids == null ? "" : Arrays.toString(ids).replaceAll("[\\[\\] ]", ""));

        YellRestApi.getInstance().loadCompaniesByIds(call, this, view);
    }

    @Override
    public void setupView(ViewGroup view, Bundle state, SearchResult data) {
        TextView label = (TextView) view.findViewById(R.id.companies_bottom_label);
        label.setText(R.string.bookmark_remove_hint);

        Resources resources = view.getResources();
        // Five one-dp units of space between the hint text and the trailing icon.
        label.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.one_dp) * 5);

        label.setCompoundDrawablesWithIntrinsicBounds(null, null,
                resources.getDrawable(R.drawable.ic_search_clean), null);

        // The label is configured before the base setup runs.
        super.setupView(view, state, data);
    }

    @Override
    protected YellArrayAdapter<CompanyShort> createAdapter(YellActivity context) {
        return new BookmarksAdapter(context);
    }

    @Override
    protected CompanyShort getAdditionalItem(boolean isForEmpty) {
        // Returning null means populateView adds nothing after the results, so an empty bookmark
        // list stays empty.
        return null;
    }

    private static class BookmarksAdapter extends CompanyScrollAdapter {
        private BookmarksAdapter(YellActivity context) {
            super(context);
        }

        @Override
        protected ApiCall createLoadMoreCall(ApiCall paramCall) {
            // A null call makes CompanyScrollAdapter.doLoadMore stop, so no further pages are ever
            // requested.
            return null;
        }

        @Override
        protected CompanyScrollResolver createLoadMoreResolver() {
            return null;
        }

        @Override
        protected View createView(int pos, CompanyShort c) {
            final RelativeLayout view = (RelativeLayout)super.createView(pos, c);
            final ImageButton btn = new ImageButton(getContext());

            btn.setId(R.id.btn_remove_bookmark);
            btn.setBackgroundResource(R.drawable.button);
            btn.setImageResource(R.drawable.ic_search_clean);
            btn.setOnClickListener(new BookmarkRemoveListener());

            final RelativeLayout.LayoutParams layout =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

            int dp = view.getResources().getDimensionPixelSize(R.dimen.one_dp);
            // Pins the button to the item's top-right corner, with ten dp of margin above and to
            // the right.
            layout.setMargins(0, dp * 10, dp * 10, 0);
            layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            view.addView(btn, layout);

            return view;
        }

        @Override
        protected void fillView(int pos, CompanyShort c, View v, ViewGroup parent) {
            // Refreshed on every bind so the button carries the id of the item currently shown.
            // The listener depends on this tag.
            v.findViewById(R.id.btn_remove_bookmark).setTag(c.id);
            super.fillView(pos, c, v, parent);
        }
    }

    private static class BookmarkRemoveListener implements View.OnClickListener {
        @Override
        public void onClick(View rBtn) {
            // Any id below 1, including a missing tag, is reported as a removal error.
            final long companyId = Util.getLongFromTag(rBtn);
            final YellActivity ctx = Util.app(rBtn);

            if (companyId < 1)
                ctx.showTextMessage(R.string.bookmark_rmv_error);
            else {
                final long[] saved = ctx.S().getLongArray(AppState.BOOKMARKS.name);

                if (saved == null || saved.length < 1)
                    ctx.showTextMessage(R.string.bookmark_rmv_error);
                else {
                    // A linear search for the first match, so only the first occurrence is removed
                    // if the id is stored twice.
                    int idIdx = -1;

                    for (int i = 0; i < saved.length; ++i)
                        if (saved[i] == companyId){
                            idIdx = i;
                            break;
                        }

                    if (idIdx < 0)
                        ctx.showTextMessage(R.string.bookmark_rmv_error);
                    else {
                        // Builds the array one shorter by copying the parts before and after the
                        // match. Example: [3,7,12] with id 7 gives idIdx 1; the first copy takes
                        // [3] and the second moves 12 into slot 1, giving [3,12]. A single-element
                        // array skips both copies and stores an empty array.
                        final long[] bookmarks = new long[saved.length - 1];

                        if (idIdx > 0)
                            System.arraycopy(saved, 0, bookmarks, 0, idIdx);

                        if (idIdx < saved.length - 1)
                            System.arraycopy(saved, idIdx + 1, bookmarks, idIdx, saved.length - idIdx - 1);

                        ctx.S().putLongArray(AppState.BOOKMARKS.name, bookmarks);

                        // The clicked item is found through its gallery ancestor, and the button's
                        // parent is the item view whose position is looked up.
                        final Gallery list = (Gallery)Util.findParentById(rBtn, R.id.companies);
                        final BookmarksAdapter adapter = (BookmarksAdapter)list.getAdapter();
                        int pos = list.getPositionForView((View)rBtn.getParent());

                        // The stored bookmarks are already updated; only the on-screen removal
                        // depends on the position being in range.
                        if (pos >= 0 && pos < adapter.getCount())
                            adapter.remove(adapter.getItem(pos));

                        ctx.showTextMessage(R.string.bookmark_removed);
                    }
                }
            }
        }
    }

}
