/*
 * Pages through a list of photos: each position gets an inflated image page whose photoUrl is
 * loaded through ImageLoader, and the page is removed when the pager drops it. The page view
 * itself is the key object returned to the pager, so isViewFromObject compares by identity.
 */
package com.evrevo.yell.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Photo;

import java.util.List;

public class PhotoPagerAdapter extends PagerAdapter {

    private final List<Photo> photos;

    public PhotoPagerAdapter(List<Photo> photos) {
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();

        ViewSwitcher view = (ViewSwitcher) CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_big_gallery_image, container);
        // The tag carries the page position for the click handler, and the host context handles
        // clicks only if it implements OnClickListener.
        view.setTag(position);
        if (context instanceof View.OnClickListener) {
            view.setOnClickListener((View.OnClickListener) context);
        }
        container.addView(view);

        ImageLoader.load(photos.get(position).photoUrl, view, null, 0);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }
}
