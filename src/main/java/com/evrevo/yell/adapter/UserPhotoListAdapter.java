/*
 * Lists the feed items in a user profile's details and takes its view types from the shared feed
 * row types.
 */
package com.evrevo.yell.adapter;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.evrevo.yell.model.FeedItem;
import com.evrevo.yell.model.user.UserProfile;

public class UserPhotoListAdapter extends CompanyItemAdapter<FeedItem, UserProfile> {

    public UserPhotoListAdapter(PhotoAdapter.PhotoCallback callback) {
        super(callback);
    }

    @Override
    protected int countItems(@NonNull UserProfile userProfile) {
        // Reads the adapter's stored profile rather than the argument. A profile without details
        // lists nothing.
        return getData().details == null ? 0 : getData().details.items.size();
    }

    @Override
    protected View getItemView(FeedItem item, int position, View view, ViewGroup parent) {
        return getItemView(item, view, parent);
    }

    @Override
    protected FeedItem getItemFor(@NonNull UserProfile userProfile, int index) {
        // Gives null when the adapter is empty; otherwise it returns the item at that index in the
        // details list.
        return isEmpty() ? null : getData().details.items.get(index);
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        return getFeedViewTypeCount();
    }
}
