/*
 * Feeds a ViewPager one page per Photo. instantiateItem builds each page, adds it to the container
 * and returns the page itself as its key. isViewFromObject matches that key by identity, and
 * destroyItem removes the same view. Loading the image is left to the activity, which is given the
 * page's switcher.
 */
package com.evrevo.yell.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.Photo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One page a photo. A page is a ViewSwitcher: a spinner, then the image once loaded. A null list
 * gives no pages.
 */
public class PhotoPagerAdapter extends PagerAdapter {
    private final YellActivity ctx;
    private final List<Photo> photos;

    public PhotoPagerAdapter(YellActivity ctx, ArrayList<Photo> photos) {
        this.ctx = ctx;
        // A null list becomes an immutable empty list, so getCount returns 0 and no method needs a
        // null check.
        this.photos = photos == null ? Collections.<Photo>emptyList() : photos;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ViewSwitcher vs = new ViewSwitcher(ctx);
        // The order matters: the spinner is child 0 and so is shown first, and the image is child
        // 1 of the switcher.
        vs.addView(new ProgressBar(ctx));
        final ImageView image = new ImageView(ctx);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        vs.addView(image);
        container.addView(vs);
        // The switcher, not the ImageView, is the load target, so the activity receives both the
        // spinner and the image slot.
        ctx.addImageLoad(photos.get(position).image, vs);
        return vs;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the switcher returned by instantiateItem, so it can be removed directly.
        container.removeView((View) object);
    }
}
