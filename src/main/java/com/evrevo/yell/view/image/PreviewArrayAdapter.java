/*
 * Shows a list of image Uris as square thumbnail ImageViews. createView builds an empty, padded,
 * fixed-size ImageView, and fillView binds an item to it. For a non-null Uri, fillView loads a
 * size-limited bitmap, center-crops it to the preview size and layers a close icon over it. For a
 * null Uri, it shows the default image and background given to the constructor. Subclasses only
 * decide which LayoutParams class the parent container needs.
 */
package com.evrevo.yell.view.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evrevo.yell.ImageUtil;
import com.evrevo.yell.R;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

public abstract class PreviewArrayAdapter extends YellArrayAdapter<Uri> {
    private final Drawable defaultImage;
    private final int defaultBackgroundResourceId;

    public PreviewArrayAdapter(YellActivity context, int defaultImgId, int defaultBgResId) {
        super(context, -1, false);
        // Resolved once here and reused for every null-Uri position.
        defaultImage = context.getResources().getDrawable(defaultImgId);
        defaultBackgroundResourceId = defaultBgResId;
    }

    @Override
    protected View createView(int pos, Uri u) {
        ImageView imageView = new ImageView(getContext());
        // The same dimension is used for width and height, so every preview cell is square.
        int wh = getContext().getResources().getDimensionPixelSize(R.dimen.preview_photo_size_max);
        int p = getContext().getResources().getDimensionPixelSize(R.dimen.one_dp);

        imageView.setLayoutParams(createLayoutParams(wh, wh));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Set only here; fillView changes the background only for a null Uri.
        imageView.setBackgroundResource(R.drawable.empty);
        imageView.setPadding(p, p, p, p);

        return imageView;
    }

    @Override
    protected void fillView(int pos, Uri u, View view, ViewGroup parent) {
        ImageView v = (ImageView) view;
        Resources r = getContext().getResources();

        if (u != null) {
            int d = r.getDimensionPixelSize(R.dimen.preview_photo_size_max);
            // Takes the dimension resource id rather than the pixel size, and may return null,
            // which falls through to the gallery icon below.
            Bitmap s = ImageUtil.compressIfNeeded(getContext(), u, R.dimen.preview_photo_size_max, false);
            Drawable bd;

            if (s != null) {
                // wx and hy are the offsets that center a d×d window on the bitmap. Example: d=100
                // and a 300×160 bitmap give wx=100 and hy=30, so the crop covers x 100..200 and y
                // 30..130. An 80×160 bitmap gives wx=-10, clamped to 0, with width min(100,80)=80.
                int wx = (s.getWidth() - d) / 2;
                int hy = (s.getHeight() - d) / 2;
                boolean crop = wx > 0 || hy > 0;

                bd = new BitmapDrawable(
                        crop ?
                                Bitmap.createBitmap(s, Math.max(0, wx), Math.max(0, hy),
                                        Math.min(d, s.getWidth()), Math.min(d, s.getHeight())) :
                                s
                );

                // Only a cropped copy allows the source to be recycled; without cropping, the
                // drawable wraps s itself.
                if (crop)
                    s.recycle();
            } else {
                bd = r.getDrawable(android.R.drawable.ic_menu_gallery);
            }

            LayerDrawable ld = new LayerDrawable(new Drawable[]{bd, r.getDrawable(R.drawable.btn_close)});
            // Layer 1 is the close icon, inset by d from the left and top, which places it past
            // the d×d photo.
            ld.setLayerInset(1, d, d, 0, 0);
            v.setImageDrawable(ld);
        } else {
            v.setImageDrawable(defaultImage);
            v.setBackgroundResource(defaultBackgroundResourceId);
            v.postInvalidate();
        }
    }

    /**
     * Called by createView with the square preview size for both arguments.
     */
    protected abstract ViewGroup.LayoutParams createLayoutParams(int width, int height);
}
