/*
 * Backs a RecyclerView that shows an add-photo button at position 0, followed by one item per
 * AddedPhoto, so adapter position p holds photos[p - 1]. The adapter is itself the click listener
 * for the button, each thumbnail and each remove button. onClick routes each click by view id: add
 * and open clicks go to a weakly held OnPhotoActionListener, and removals are handled here. Photos
 * are identified by path: onBindViewHolder tags the remove button with it, and indexOfPhoto maps a
 * path back to an adapter position. After setEnabled(false), every click is ignored.
 */
package com.evrevo.yell.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.yell.R;
import com.evrevo.yell.model.AddedPhoto;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AddedPhotosAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private static class AddPhotoButtonViewHolder extends RecyclerView.ViewHolder {

        AddPhotoButtonViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private final ViewSwitcher image;
        private final View removeButton;

        PhotoViewHolder(View itemView, View.OnClickListener listener) {
            super(itemView);
            image = (ViewSwitcher)itemView.findViewById(R.id.ru_yell_review_gallery_item_image);
            image.setOnClickListener(listener);

            removeButton = itemView.findViewById(R.id.ru_yell_review_gallery_item_remove);
            removeButton.setOnClickListener(listener);
        }
    }

    private final ArrayList<AddedPhoto> photos = new ArrayList<>();

    /**
     * Held weakly so the adapter does not keep the listener alive; once it is collected, add and
     * open clicks do nothing but removals still work.
     */
    private final WeakReference<OnPhotoActionListener> listenerRef;

    private boolean enabled = true;

    public AddedPhotosAdapter(OnPhotoActionListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public int getItemCount() {
        // The extra slot is for the add-photo button, so an empty list still shows one item.
        return photos.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    /**
     * Returns the new photo's adapter position, which equals the list size after the add because
     * of the leading button: the third photo lands at position 3. With notify false the caller
     * must refresh the view itself.
     */
    public int addPhoto(AddedPhoto photo, boolean notify) {

        photos.add(photo);

        int index = photos.size();

        if (notify) {
            notifyItemInserted(index);
        }

        return index;
    }

    /**
     * Returns an adapter position (list index plus one) for the first photo with this path, or -1
     * for a blank path or no match.
     */
    public int indexOfPhoto(String path) {

        if (!CommonUtils.isBlank(path)) {

            for (int i = 0; i < photos.size(); i++) {

                if (path.equals(photos.get(i).path)) return i + 1;
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View itemView = CommonUtils.inflateLayoutInto(parent.getContext(),
                    R.layout.ru_yell_button_add_photo, parent);
            itemView.findViewById(R.id.ru_yell_review_add_photo_button).setOnClickListener(this);
            return new AddPhotoButtonViewHolder(itemView);
        } else {
            View itemView = CommonUtils.inflateLayoutInto(parent.getContext(),
                    R.layout.ru_yell_item_added_photo, parent);
            return new PhotoViewHolder(itemView, this);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position > 0) {


            PhotoViewHolder photoHolder = (PhotoViewHolder)holder;

            AddedPhoto photo = photos.get(position - 1);

            photoHolder.removeButton.setTag(photo.path);
            // Created from the first bound item's context and reused for every later bind.
            if (imageLoader == null) {
                imageLoader = new ImageSize(holder.itemView.getContext(), R.dimen.ru_yell_form_photo_size);
            }
            ImageLoader.load(photo.path, photoHolder.image, imageLoader);
        }
    }

    private ImageSize imageLoader;

    /**
     * Finds the photo by path and stores the first argument, trimmed, as its caption, or an empty
     * string when it is blank; an unknown path changes nothing.
     */
    public void setPhotoCaption(String index, String path) {

        int i = indexOfPhoto(path);
        if (i > 0 && i <= photos.size()) {
            photos.get(i - 1).caption = CommonUtils.isBlank(index) ? "" : index.trim();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEmpty() {
        return photos.isEmpty();
    }

    public int size() {
        return photos.size();
    }

    public ArrayList<AddedPhoto> getPhotos() {
        return photos;
    }

    @Override
    public void onClick(View v) {

        if (!enabled) return;

        OnPhotoActionListener listener = listenerRef.get();

        switch (v.getId()) {

            case R.id.ru_yell_review_add_photo_button:

                if (listener != null) {
                    listener.onAddPhotoClick();
                }

                break;
            case R.id.ru_yell_review_gallery_item_image:

                // Maps the path loaded into the switcher back to a list index; a miss gives -2 and
                // is skipped.
                int index = indexOfPhoto(ImageLoader.getUrl((ViewGroup) v)) - 1;
                if (index >= 0) {
                    if (listener != null) {
                        listener.onPhotoClick(photos.get(index));
                    }
                }
                break;
            case R.id.ru_yell_review_gallery_item_remove:

                String tag = v.getTag() instanceof String ? (String)v.getTag() : null;
                // A missing or non-string tag gives 0 and an unknown path gives -1; neither passes
                // the check below.
                int idx = tag != null ? indexOfPhoto(tag) : 0;
                if (idx > 0) {
                    // Cleared so that a second click on this view before it is rebound finds no
                    // path and does nothing.
                    v.setTag(null);
                    photos.remove(idx - 1);
                    // Notified with the adapter position, which is one more than the list index
                    // just removed.
                    notifyItemRemoved(idx);
                }
                break;
        }
    }

    public interface OnPhotoActionListener {

        void onAddPhotoClick();

        void onPhotoClick(AddedPhoto photo);
    }
}
