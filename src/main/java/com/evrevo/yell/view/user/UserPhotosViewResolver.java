/*
 * Shows a user's photos in a grid inside a ViewSwitcher. Child 0 is an empty state with a reload
 * button and child 1 is the grid. setupView stores the user id from the params on the grid's tag,
 * then either shows the supplied photos or clears the adapter and requests them; the reload button
 * reads that tag back to request again. Replies from YellRestApi.loadUserPhotos come back through
 * populateView. Each grid cell shows the photo or a placeholder, plus a title that opens the
 * photo's target company.
 */
package com.evrevo.yell.view.user;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserPhotosViewResolver extends ContentViewResolver<List<Photo>> implements View.OnClickListener {
    /**
     * String resource shown in the empty state, supplied by the caller.
     */
    private final int noPhotosStringId;

    public UserPhotosViewResolver(int noPhotosStringId) {
        super(R.id.user_photos_layout, R.layout.photo_grid_view);
        this.noPhotosStringId = noPhotosStringId;
    }

    @Override
    public void initializeView(ViewGroup v) {
        YellActivity context = Util.app(v);
        GridView gridView = (GridView)v.findViewById(R.id.user_photos_grid);

        // One adapter is created per content view; setupView and populateView later reach it
        // through the grid.
        gridView.setAdapter(new UserPhotosAdapter(context));

        setText(context.getString(noPhotosStringId), v, R.id.common_empty_label);
        ((ImageView)v.findViewById(R.id.common_empty_image)).setImageResource(R.drawable.no_photo);
        toggle(v, R.id.common_empty_image, true);
        v.findViewById(R.id.btn_empty_reload).setOnClickListener(this);
    }

    @Override
    public void setupView(ViewGroup v, Bundle params, List<Photo> data) {
        ((ViewSwitcher)v).setDisplayedChild(1);

        GridView gridView = (GridView)v.findViewById(R.id.user_photos_grid);

        // Bundle.getLong yields 0 when the key is missing, and the reload handler ignores ids that
        // are not above 0.
        long userId = params.getLong("userId");
        gridView.setTag(userId);

        // Without data the previous photos are cleared before the request, so an earlier user's
        // grid is not shown meanwhile.
        if(data == null) {
            ((UserPhotosAdapter)gridView.getAdapter()).clear();
            requestPhotos(v, userId);
        }
        else {populateView(data, v, false);}
    }

    /**
     * An empty list selects child 0, the empty state with its reload button; a non-empty one
     * selects the grid before the adapter is filled.
     */
    @Override
    public void populateView(List<Photo> data, ViewGroup v, boolean dataUpdate) {
        ((ViewSwitcher)v).setDisplayedChild(data.isEmpty() ? 0 : 1);
        GridView gridView = (GridView)v.findViewById(R.id.user_photos_grid);
        populateList(data, (UserPhotosAdapter)gridView.getAdapter(), !dataUpdate);
    }

    @Override
    public void onClick(View v) {
        ViewGroup view = getContentView(v);
        // The user id comes from the grid's tag written in setupView; a zero or missing id sends
        // nothing.
        long userId = Util.getLongFromTag(view.findViewById(R.id.user_photos_grid));
        if(userId > 0) {
            requestPhotos(view, userId);
        }
    }

    private void requestPhotos(ViewGroup parent, long userId) {
        // The call targets a user by id, and this resolver receives the result with parent as the
        // view to populate.
        ApiCall call = new ApiCall(ApiMethod.USER_PHOTOS);
        call.addParam("target", "user");
        call.addParam("id", ""+userId);
        YellRestApi.getInstance().loadUserPhotos(call, this, parent);
    }

    private static class UserPhotosAdapter extends YellArrayAdapter<Photo> {
        private UserPhotosAdapter(YellActivity context) {
            super(context, R.layout.user_photo_item, true);
        }

        @Override
        protected View createView(int position, Photo item) {
            // Listeners are attached once per created cell, while fillView rewrites the title tag
            // for every item bound, so a click reads the item currently shown.
            View view = super.createView(position, item);
            view.findViewById(R.id.user_photo_title).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long cid = Util.getLongFromTag(v);
                    // Ids of zero or less, as from a missing tag, open nothing.
                    if(cid > 0) {Util.app(v).loadCompanyView(cid);}
                }
            });

            view.findViewById(R.id.user_photo_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Photo> pl = new ArrayList<Photo>();
                    for(int i=0; i<getCount(); i++) {
                        pl.add(getItem(i));
                    }
                }
            });
            return view;
        }

        @Override
        protected void fillView(int position, Photo item, View view, ViewGroup parent) {
            ViewSwitcher vs = (ViewSwitcher)view.findViewById(R.id.user_photo_image);
            // A blank image URL shows the stock gallery icon in the switcher's second child;
            // otherwise the first child is shown and the image load is queued against the
            // switcher.
            if(Util.isBlank(item.image)) {
                ((ImageView)vs.getChildAt(1)).setImageResource(android.R.drawable.ic_menu_gallery);
                vs.setDisplayedChild(1);
            }
            else {
                vs.setDisplayedChild(0);
                getContext().addImageLoad(item.image, vs);
            }
            setText(view, R.id.user_photo_title, item.targetName);
            // The title's click handler opens the target id stored here.
            view.findViewById(R.id.user_photo_title).setTag(item.targetId);
        }
    }

}
