/*
 * Continuous-load adapter for rows that show a user avatar and text. An item with id -1 is a
 * placeholder: in the last position it is inflated from need_more_item, and binding it calls
 * loadMore. Any other item gets an avatar, the text from getTextFromItem, and then the subclass's
 * fillView. The avatar is a ViewSwitcher: child 0 receives an image loaded through the activity,
 * child 1 shows a default drawable. The switcher is tagged with the user id so avatar clicks can
 * open that profile.
 */
package com.evrevo.yell.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.LoadAwareItem;
import com.evrevo.yell.model.User;

public abstract class UserRemarksAdapter<T extends LoadAwareItem> extends ContinuousLoadArrayAdapter<T> implements View.OnClickListener {

    private final int textViewId;
    private final boolean userClickable;

    public UserRemarksAdapter(YellActivity context, int layoutId, int textId, boolean cUser) {
        super(context, layoutId, true);
        textViewId = textId;
        userClickable = cUser;
    }

    public UserRemarksAdapter(YellActivity context, int layoutId, int textId) {
        this(context, layoutId, textId, true);
    }

    @Override
    protected final void fillView(int pos, T item, View view, ViewGroup parent) {
        if (item.getId() == -1) {
            loadMore(item, parent);
        } else {

            final ViewSwitcher vs = (ViewSwitcher) view.findViewById(R.id.user_avatar);

            final User u = getUserFromItem(item);
            // The tag is cleared when there is no user, so a recycled row does not keep the
            // previous user's id for onClick.
            if (u != null)
                vs.setTag(u.id);
            else
                vs.setTag(null);

            final String url = getImageUrl(item);
            if (!Util.isBlank(url)) {
                // Child 0 is shown and the activity loads the URL into the switcher; without a
                // URL, the default drawable in child 1 is used.
                vs.setDisplayedChild(0);
                getContext().addImageLoad(url, vs);
            } else {
                final ImageView img = (ImageView) vs.getChildAt(1);
                img.setImageResource(getDefaultImageId(item));
                vs.setDisplayedChild(1);
            }

            setText(view, textViewId, getTextFromItem(item));

            fillView(item, view);
        }
    }

    @Override
    protected boolean isReusable(View convertView, T item) {
        // A row is reused only when both sides are placeholders or both are normal rows, for
        // example a placeholder item with a normal convertView returns false, so a fresh need_more
        // view is created.
        return (item.getId() == -1) == (convertView.getId() == R.id.need_more_layout);
    }

    @Override
    protected View createView(int pos, T item) {
        final View view;
        // A placeholder becomes a need_more row only in the last position; elsewhere it gets the
        // normal layout.
        if (item.getId() < 0 && pos == getCount() - 1) {
            view = Util.inflate(R.layout.need_more_item, getContext());
        } else {
            view = super.createView(pos, item);

            if (userClickable) {
                view.findViewById(R.id.user_avatar).setOnClickListener(this);
            }
        }
        return view;
    }

    @Override
    public void onClick(View btn) {
        // The user id comes from the avatar tag set in fillView.
        final long userId = Util.getLongFromTag(btn);
        Util.app(btn).loadUserProfile(userId);
    }

    protected abstract String getTextFromItem(T item);

    protected abstract User getUserFromItem(T item);

    protected int getDefaultImageId(T item) {
        return R.drawable.nouser;
    }

    protected String getImageUrl(T item) {
        final User u = getUserFromItem(item);
        // Prefers photo and falls back to avatar when photo is blank; no user gives null, which
        // selects the default image.
        return u == null ? null : Util.isBlank(u.photo) ? u.avatar : u.photo;
    }

    protected abstract void fillView(T item, View view);
}
