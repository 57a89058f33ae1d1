/*
 * Shows a swipeable photo gallery. The photos come from a list passed in the intent or in saved
 * state, or are loaded for one user or one company through PhotoCompanyTask. onCreate reads the
 * ids, the page index and the list; onStart then decides whether to load, to show the photos, or
 * only to reposition the pager. The request callbacks fill photos and call showPhotos, which
 * builds the adapter only once getBinder is non-null, so onServiceConnected repeats it. Taps
 * toggle the action bar and dragging hides it.
 */
package com.evrevo.yell;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.BaseActivity;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.adapter.PhotoPagerAdapter;
import com.evrevo.yell.model.PhotoCollection;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.PhotoCompanyTask;
import com.evrevo.yell.remote.RequestListener;

import java.util.ArrayList;

public class GalleryActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, RequestListener {

	/**
	 * Intent and saved-state key for the page to open on, made unique by the class-name prefix.
	 */
	public final static String PHOTO_ITEM_INDEX = GalleryActivity.class.getName() +
			"_photoItemIndex";

	private ViewPager pager;
	private TextView errorView;
	private ProgressBar loadingSpinner;
	/**
	 * The current photo request, if any; isLoading and cancelLoad test it through
	 * CommonUtils.isTaskRunning.
	 */
	private PhotoCompanyTask loadTask;
	private long userId;
	private long companyId;
	private CompanyInfoParcelable companyInfo;
	/**
	 * Zero-based page in the pager, kept current by onPageSelected and saved across restarts; it
	 * is reset to 0 whenever it falls outside the photo count.
	 */
	private int currentIndex;
	private ArrayList<Photo> photos;
	private TextView photoDescView;

	private void setVisible(View view, boolean visible) {
		CommonUtils.setVisible(view, visible);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			toolbar.setHomeAsUpIndicator(R.drawable.ru_yell_ic_close_white);
			toolbar.setDefaultDisplayHomeAsUpEnabled(true);
			toolbar.setShowHideAnimationEnabled(true);
			toolbar.setIcon((Drawable) null);
			toolbar.setLogo((Drawable) null);
			toolbar.hide();
		}

		setContentView(R.layout.ru_yell_activity_gallery);

		errorView = (TextView) findViewById(R.id.ru_yell_load_error_view);
		loadingSpinner = (ProgressBar) findViewById(R.id.ru_yell_load_spinner);

		pager = (ViewPager) findViewById(R.id.ru_yell_photo_pager);
		if (pager != null) {
			pager.setOffscreenPageLimit(1);
			YellViewHelper.setPageListener(pager, this);
		}
		photoDescView = (TextView) findViewById(R.id.ru_yell_photo_desc_label);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			// A full company info object takes priority over a bare company id, and its id is
			// used; a missing extra leaves its id at 0.
			if (!CommonUtils.isBundleEmpty(extras)) {
				companyInfo = YellViewHelper.readBundleValue(CompanyInfoParcelable.class, extras,
						ExtraKey.COMPANY_INFO);
				if (companyInfo == null) {
					companyId = intent.getLongExtra(ExtraKey.COMPANY_ID.toString(), 0);
				} else {
					companyId = companyInfo.id;
				}
				userId = intent.getLongExtra(ExtraKey.USER_ID.toString(), 0);
				currentIndex = intent.getIntExtra(PHOTO_ITEM_INDEX, 0);
				photos = intent.getParcelableArrayListExtra(ExtraKey.PHOTO_LIST.toString());
			}
		}
		// Saved state fills fields only when the intent supplied neither id; a saved page index
		// always wins.
		restoreState(savedInstanceState);
		if (savedInstanceState != null) {
			currentIndex = savedInstanceState.getInt(PHOTO_ITEM_INDEX, currentIndex);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		AnalyticsTracker.trackScreen(this, "Photo gallery");
		// True when both ids or neither are positive, because the request needs exactly one:
		// company 5 with user 0 gives false, company 5 with user 7 gives true.
		boolean infoMissing = (companyId > 0) && (userId > 0) ||
				(companyId < 1) && (userId < 1);

		setVisible(errorView, false);
		setVisible(loadingSpinner, false);
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (infoMissing) {
				toolbar.setTitle(R.string.ru_yell_photos_long);
			} else {
				toolbar.setTitle((userId > 0) ? R.string.ru_yell_user_photos : R.string
						.ru_yell_company_photos);
			}
		}
		// The current page count tells whether the pager already shows photos, which decides
		// between first display and repositioning below.
		PagerAdapter adapter = pager.getAdapter();
		int previousSize = (adapter == null) ? 0 : adapter.getCount();

		setVisible(loadingSpinner, false);
		setVisible(errorView, false);
		if (photos == null) {
			// Without a connected network, an error is shown at once and no request is started.
			if (!isNetworkConnected()) {
				cancelLoad();
				onRequestError(new TaskError(R.string.ru_yell_no_internet));
			} else {
				cancelLoad();
				if (infoMissing) {
					// A resource id of 0 makes onRequestError show the generic load error.
					onRequestError(new TaskError(0));
				} else {
					ApiRequest request = new ApiRequest(ApiMethod.GET_PHOTOS);
					// Because infoMissing is false here, exactly one id is positive, so exactly
					// one parameter is added.
					if (userId > 0) {
						request.addLongParam("user_id", userId);
					} else if (companyId > 0) {
						request.addLongParam("company_id", companyId);
					}
					setVisible(loadingSpinner, true);
					// The spinner is shown before execution; onRequestSuccess and onRequestError
					// hide it again.
					loadTask = ((PhotoCompanyTask) new PhotoCompanyTask(this, request)
							.execute());
				}
			}
		} else if (!CommonUtils.isEmptyCollection(photos) && (previousSize == 0)) {
			showPhotos();
		} else {
			// Reached when photos is an empty list or the pager already has pages; the index is
			// clamped to the page count, so index 4 with 3 pages becomes 0.
			if ((currentIndex < 0) || (currentIndex >= previousSize)) {
				currentIndex = 0;
			}
			if (previousSize > 0) {
				pager.setCurrentItem(currentIndex);
			}
		}
	}

	@Override
	protected void onStop() {
		// A running request is cancelled whenever the activity stops; onStart starts a new one
		// while photos is still null.
		cancelLoad();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The action bar is hidden in onCreate and shown here, with its hide and show animation
		// enabled.
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			toolbar.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Company info is saved in preference to a bare id, so restoreState can rebuild either
		// form; the photo list is saved too, so a restart skips the request.
		if (outState != null) {
			if (photos != null) {
				outState.putParcelableArrayList(ExtraKey.PHOTO_LIST.toString(), photos);
			}
			if (companyInfo != null) {
				outState.putParcelable(ExtraKey.COMPANY_INFO.toString(), companyInfo);
			} else if (companyId > 0) {
				outState.putLong(ExtraKey.COMPANY_ID.toString(), companyId);
			}
			outState.putLong(ExtraKey.USER_ID.toString(), userId);
			outState.putInt(PHOTO_ITEM_INDEX, currentIndex);
		}
		super.onSaveInstanceState(outState);
	}

	private void restoreState(Bundle state) {
		// Runs only when neither id came from the intent and a state bundle exists; the list from
		// state is used only when the intent gave none.
		if ((companyId < 1) && (userId < 1) && (state != null)) {
			companyInfo = YellViewHelper.readBundleValue(CompanyInfoParcelable.class,
					state, ExtraKey.COMPANY_INFO);
			if (companyInfo == null) {
				companyId = state.getLong(ExtraKey.COMPANY_ID.toString());
			} else {
				companyId = companyInfo.id;
			}
			userId = state.getLong(ExtraKey.USER_ID.toString());
			currentIndex = state.getInt(PHOTO_ITEM_INDEX);
			if (photos == null) {
				photos = state.getParcelableArrayList(ExtraKey.PHOTO_LIST.toString());
			}
		}
	}

	private void showDescription(int position) {
		// position must be a valid index into photos; callers pass the pager position or an index
		// already clamped.
		String desc = photos.get(position).description;
		if (CommonUtils.isBlank(desc)) {
			setVisible(photoDescView, false);
		} else {
			CommonUtils.setText(photoDescView, desc);
			setVisible(photoDescView, true);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentIndex = position;
		showDescription(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Starting a drag hides the action bar; onClick shows it again.
		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			ActionBar toolbar = getSupportActionBar();
			if (toolbar != null && toolbar.isShowing()) {
				toolbar.hide();
			}
		}
	}

	@Override
	public void onClick(View v) {
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (toolbar.isShowing()) {
				toolbar.hide();
			} else {
				toolbar.show();
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		super.onServiceConnected(name, service);
		// While a load is running, onRequestSuccess shows the photos instead; without photos onRequestError
		// has shown why.
		if (!isLoading() && photos != null) {
			showPhotos();
		}
	}

	private void showPhotos() {
		// Without a binder nothing is shown yet; onServiceConnected calls this again when no load
		// is running.
		if (getBinder() != null) {
			PhotoPagerAdapter adapter = new PhotoPagerAdapter(photos);
			pager.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			int total = adapter.getCount();
			// Clamps the index to the new page count, then selects that page and shows its
			// caption.
			if ((currentIndex < 0) || (currentIndex >= total)) {
				currentIndex = 0;
			}
			if (total > 0) {
				pager.setCurrentItem(currentIndex);
				showDescription(currentIndex);
			}
		}
	}

	private boolean isLoading() {
		return CommonUtils.isTaskRunning(loadTask);
	}

	private void cancelLoad() {
		if (isLoading()) {
			loadTask.cancel();
		}
	}

	private boolean isNetworkConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Only an active network in the CONNECTED state counts; a missing service or no active
		// network gives false.
		NetworkInfo networkInfo = (connMgr == null) ? null : connMgr.getActiveNetworkInfo();
		return (networkInfo != null) && (NetworkInfo.State.CONNECTED == networkInfo
				.getState());
	}

	@Override
	public void onRequestSuccess(Object data) {
		setVisible(loadingSpinner, false);
		PhotoCollection collection = (PhotoCollection) data;
		// Null data shows the generic load error, and an empty collection shows the no-photos
		// message.
		boolean fail = (collection == null) || collection.items.isEmpty();
		if (fail) {
			onRequestError(new TaskError((data == null) ? R.string.ru_yell_load_error : R
					.string.ru_yell_no_photos));
		} else {
			// A request starts from onStart only while photos is null, so this normally builds a
			// new list.
			if (photos == null) {
				photos = new ArrayList<>();
			}
			for (Photo item : collection.items) {
				photos.add(item);
			}
			showPhotos();
		}
	}

	@Override
	public void onRequestError(TaskError error) {
		setVisible(loadingSpinner, false);
		// A null error only hides the spinner and shows no message.
		if (error != null) {
			//noinspection WrongConstant
			errorView.setText((error.messageResId == 0) ? R.string.ru_yell_load_error :
					error.messageResId);
			setVisible(errorView, true);
		}
	}

	@Override
	public Context getHostContext() {
		return this;
	}

}
