/*
 * Loads a photo collection through PhotoCompanyTask and shows it in a RecyclerView grid inside a
 * ViewFlipper: child 1 while loading, 2 on error with a retry button, 0 on success. Photos passed
 * in the fragment arguments or found in saved state are used once in place of a network load.
 * restoreOrLoad runs on activation and on resume, and only fills an empty grid. Subclasses supply
 * the request, the column count, the bundle passed to the gallery and the error for an empty
 * result. PhotoAdapter holds the photos and opens the gallery at the tapped position.
 */
package com.evrevo.yell.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.common.image.ImageSize;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.PhotoCollection;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.PhotoCompanyTask;
import com.evrevo.yell.remote.RequestListener;

import java.util.ArrayList;
import java.util.List;

public abstract class PhotoListFragment extends BaseFragment implements View.OnClickListener, RequestListener {
	private List<Photo> savedPhotos;
	private ViewFlipper contentFlipper;
	private RecyclerView photoGrid;
	private TextView errorView;
	private PhotoCompanyTask loadTask;

	protected abstract Bundle createExtras(PhotoCollection result);
	
	protected abstract ApiRequest createRequest();
	
	protected PhotoAdapter createAdapter(int spacing) {
		return new PhotoAdapter(spacing);
	}
	
	protected abstract int getColumnCount();

	private void setAdapterData(List<Photo> photos, Bundle extras) {
		PhotoAdapter adapter = (PhotoAdapter) photoGrid.getAdapter();
		adapter.setPhotos(photos, extras);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onSaveCustomState(Bundle outState) {
		if (shouldSavePhotos()) {
			PhotoAdapter adapter = (PhotoAdapter) photoGrid.getAdapter();
			// The adapter's current photos are saved so that a recreated fragment can show them
			// without a new request.
			writeParcelableList(outState, ExtraKey.PHOTO_LIST, adapter.photos);
		}
		super.onSaveCustomState(outState);
	}
	
	protected boolean shouldSavePhotos() {
		return true;
	}
	
	@Override
	protected void onRestoreCustomState(Bundle savedState, boolean initial) {
		super.onRestoreCustomState(savedState, initial);
		if (savedPhotos == null) {
			// Arguments are read only on the initial restore, and saved state is read when they
			// hold no list.
			if (initial) {
				Bundle args = getArguments();
				savedPhotos = readParcelableList(args, ExtraKey.PHOTO_LIST);
			}
			if (savedPhotos == null) {
				savedPhotos = readParcelableList(savedState, ExtraKey.PHOTO_LIST);
			}
		}
	}
	
	private void restoreOrLoad() {
		PhotoAdapter adapter = (PhotoAdapter) photoGrid.getAdapter();
		if (adapter.getItemCount() == 0) {
			// The saved list is used once and then dropped, so a later empty grid triggers a
			// network load; createExtras and onPhotosLoaded receive null here because no
			// collection was loaded.
			if (savedPhotos != null) {
				// Photos were saved in savedInstanceState or arguments
				Bundle extras = createExtras(null);
				setAdapterData(savedPhotos, extras);
				onPhotosLoaded(null);
				savedPhotos = null;
			} else {
				loadPhotos();
			}
		}
	}
	
	private void loadPhotos() {
		// Any running load is cancelled before a new one starts, so only one task's result is
		// expected at a time.
		cancelLoad();
		if (CommonUtils.isNetworkConnected(getMainActivity())) {
			contentFlipper.setDisplayedChild(1);
			ApiRequest request = createRequest();
			loadTask = (PhotoCompanyTask) new PhotoCompanyTask(this, request).execute();
		} else {
			// Without a network connection the error view is shown directly and no task is
			// started.
			onRequestError(new TaskError(R.string.ru_yell_no_internet));
		}
	}
	
	private void cancelLoad() {
		if (CommonUtils.isTaskRunning(loadTask)) {
			loadTask.cancel();
		}
	}
	
	@Override
	protected void onActivated() {
		super.onActivated();
		restoreOrLoad();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		contentFlipper = (ViewFlipper) findViewOrNull(R.id.ru_yell_load_container);
		// Each column's width in pixels is used as the image size: a 1080-pixel screen with 3
		// columns gives 360.
		int spacing = getMainActivity().getUiController().getScreenWidth() / getColumnCount();
		photoGrid = (RecyclerView) findViewOrNull(R.id.ru_yell_photo_grid);
		photoGrid.setLayoutManager(new GridLayoutManager(getMainActivity(), getColumnCount()));
		photoGrid.setAdapter(createAdapter(spacing));
		photoGrid.setHasFixedSize(true);
		contentFlipper.findViewById(R.id.ru_yell_load_error_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ru_yell_load_error_button) {
			loadPhotos();
		}
	}

	@Override
	public void onRequestError(TaskError error) {
		if (error != null) {
			if (errorView == null) {
				// The error text view is looked up once, on the first error.
				errorView = (TextView) contentFlipper.findViewById(R.id.ru_yell_load_error_view);
			}
			CommonUtils.setTaskText(errorView, error, R.string.ru_yell_load_error);
			contentFlipper.setDisplayedChild(2);
		}
	}

	@Override
	public void onPause() {
		CommonUtils.stopFlipping(contentFlipper);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (isActivelyShown()) {
			restoreOrLoad();
		}
	}

	@Override
	public void onStop() {
		// Loading stops when the fragment stops; resume calls restoreOrLoad again if the fragment
		// is actively shown.
		cancelLoad();
		super.onStop();
	}
	
	protected void onPhotosLoaded(PhotoCollection result) {}
	
	protected abstract TaskError getEmptyError();
	
	@Override
	public void onRequestSuccess(Object result) {
		PhotoCollection collection = (PhotoCollection) result;
		// A null result counts as a load error, an empty one uses the subclass's empty error, and
		// only a non-empty collection fills the grid and shows child 0.
		if (collection == null) {
			onRequestError(TaskError.LOAD_ERROR);
		} else if (collection.items.isEmpty()) {
			onRequestError(getEmptyError());
		} else {
			Bundle extras = createExtras(collection);
			setAdapterData(collection.items, extras);
			onPhotosLoaded(collection);
			contentFlipper.setDisplayedChild(0);
		}
	}
	
	public static class PhotoAdapter extends RecyclerView.Adapter implements View.OnClickListener {
		private final ArrayList<Photo> photos = new ArrayList<Photo>();
		private final ImageSize imageLoader;
		private Bundle extras;
		
		protected PhotoAdapter(int spacing) {
			this.imageLoader = new ImageSize(spacing);
		}
		
		@Override
		public int getItemCount() {
			return photos.size();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindPhoto((PhotoHolder) holder, position);
		}
		
		public void bindPhoto(PhotoHolder holder, int position) {
			Photo photo = photos.get(position);
			// The position is stored as the view's tag so the click handler knows which photo was
			// tapped.
			holder.itemView.setTag(position);
			holder.loadImage((photo == null) ? null : photo.photoUrl);
		}
		
		void setPhotos(List<Photo> photos, Bundle extras) {
			// The list is cleared even when photos is null, leaving the grid empty.
			this.photos.clear();
			this.extras = extras;
			if (photos != null) {
				this.photos.addAll(photos);
			}
		}
		
		public PhotoHolder createHolder(ViewGroup parent, int viewType) {
			Context context = parent.getContext();
			View view = CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_grid_image, parent);
			view.setOnClickListener(this);
			return new PhotoHolder(view, imageLoader);
		}

		@Override
		public void onClick(View view) {
			// Taps are ignored when the list is empty or the view carries no position tag.
			if ((view.getTag() instanceof Integer) && !photos.isEmpty()) {
				int position = (Integer) view.getTag();
				YellViewHelper.openGalleryFromView(view, extras, position, photos);
			}
		}
	}
	
	private static class PhotoHolder extends RecyclerView.ViewHolder {
		private final ImageSize imageLoader;
		
		PhotoHolder(View view, ImageSize imageLoader) {
			super(view);
			this.imageLoader = imageLoader;
		}
		
		void loadImage(String imageUrl) {
			// All holders share the adapter's ImageSize, built from the column width.
			ImageLoader.load(imageUrl, (ViewGroup) itemView, imageLoader, 0);
		}
	}
}
