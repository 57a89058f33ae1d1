/*
 * Adds paging to a list fragment. When the last row comes into view, or the footer's load-more
 * view is tapped, requestNextPage asks the subclass for the next request and runs it. The loading
 * and hasMore flags, guarded by lock, stop a new page request from starting while one runs or when
 * paging has stopped. Subclasses supply hasMorePages, buildRequest, startRequest and appendItems.
 * onSuccess appends data and recomputes hasMore; onFailure stops paging and shows the load-more
 * view for a retry. Checks are also scheduled after data arrives, on activation and on resume.
 */
package com.evrevo.yell.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.FlaggedTask;
import com.evrevo.yell.remote.TaskCallback;

/**
 * Base fragment that loads pages on demand when user scrolls down the list
 *
 * @param <D> model class to bind a list
 * @param <T> flat item type used to bind a list item
 */
public abstract class LoadMoreFragment<D, T> extends LikeableListFragment<D, T> implements OnScrollListener, TaskCallback {

	/**
	 * Set in onViewReady: progressBar is footer child 0 and loadMoreView is child 1.
	 */
	private View loadMoreView;
	private ViewGroup footerView;
	private ProgressBar progressBar;
	
	/**
	 * loading stays true from the start of a request until setHasMore. hasMore false blocks
	 * further requests until it is set again.
	 */
	private boolean loading;
	private boolean hasMore;
	
	/**
	 * The running page task. It is cancelled before a new one starts and in onStop.
	 */
	private FlaggedTask<?> task;
	
	private final Object lock = new Object();
	
	/**
	 * Posted runnable that runs refreshState only if getReferent still yields the fragment, then
	 * calls clear.
	 */
	private static class CheckScrollTask extends WeakRefHolder<LoadMoreFragment> implements Runnable {
		
		CheckScrollTask(LoadMoreFragment fr) {
			super(fr);
		}

		@Override
		public void run() {
			LoadMoreFragment fr = getReferent();
			if (fr != null) {
				fr.refreshState();
			}
			clear();
		}
	}
	
	private void requestNextPage() {
		
		// Quick check without the lock. It is repeated inside, because another call may change the
		// flags in between.
		if (loading || !hasMore) {
			return;
		}
		
		synchronized (lock) {
			
			// A request started by another path blocks this one, so no second page request goes
			// out.
			if (hasPendingRequest()) {
				return;
			}
			
			if (loading || !hasMore) {
				return;
			}
			
			// Set before any work, so that calls made meanwhile, such as from onScroll, return
			// early.
			loading = true;
			
			if (hasMorePages()) {
				Context context = getMainActivity();
				
				if (CommonUtils.isNetworkConnected(context)) {
					ApiRequest req = buildRequest();
					
					if (req != null) {
						// Any earlier task is cancelled before the new one is stored.
						cancelTask();
						
						task = startRequest(req);
						
						if (task != null) {
							setVisible(loadMoreView, false);
							
							if (progressBar.getVisibility() != View.VISIBLE) {
								progressBar.setVisibility(View.VISIBLE);
							}
							
							task.execute();
							// Returning here leaves loading true until onSuccess or onFailure
							// resets it through setHasMore.
							return;
						}
					}
				} else {
					// Without a network, paging stops and the load-more view is shown so that a
					// tap can retry.
					hasMore = false;
					setVisible(loadMoreView, true);
				}
			}

			// Reached when no request started, because there are no more pages, no network, a null
			// request or a null task. Clearing loading here lets later checks run.
			hideProgress();
			loading = false;
		}
	}
	
	protected abstract FlaggedTask<?> startRequest(ApiRequest req);
	
	/**
	 * Receives the raw result from onSuccess and must merge it into the current model.
	 */
	protected abstract void appendItems(Object data);	

	private void hideProgress() {
		if (progressBar != null && progressBar.getVisibility() != View.INVISIBLE) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private void cancelTask() {
		if (CommonUtils.isTaskRunning(task)) {
			task.cancel();
		}
	}

	private void checkLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last visible row is the list's last row. For example, first 5 plus 10
		// visible equals a total of 15.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			requestNextPage();
		}
	}

	private void refreshState() {
		synchronized (lock) {
			hasMore = hasMorePages();
			ListView listView = getListView();

			if (listView != null) {
				// Despite its name, this holds the first visible position. The visible count is
				// last - first + 1, so first 5 and last 14 give 10, and with getCount 15 a page is
				// requested.
				int visibleItemCount = listView.getFirstVisiblePosition();
				checkLoadMore(visibleItemCount, listView.getLastVisiblePosition() - visibleItemCount + 1, listView.getCount());
			}
		}
	}

	protected final ViewGroup getFooter() {
		return footerView;
	}

	/**
	 * Cancels any running task, then resets hasMore from the subclass and clears loading and
	 * progress.
	 */
	protected final void reload() {
		cancelTask();
		setHasMore(hasMorePages());
	}

	/**
	 * Schedule load more check
	 */
	protected final void scheduleLoadCheck() {
		// Runs only while the fragment is shown and the list has items. Posting defers the check
		// until after pending list updates.
		if (isActivelyShown() && !isListEmpty()) {
			ListView listView = getListView();
			
			if (listView != null) {
				listView.post(new CheckScrollTask(this));
			}
		}
	}

	@Override
	public void onRequestSuccess(Object data) {
		super.onRequestSuccess(data);
		scheduleLoadCheck();
	}

	@Override
	protected void onViewReady(View contentView) {
		super.onViewReady(contentView);
		Context context = contentView.getContext();
		ListView listView = getListView();
		footerView = (ViewGroup) CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_load_more, listView);
		progressBar = (ProgressBar) footerView.getChildAt(0);
		progressBar.setVisibility(View.INVISIBLE);
		loadMoreView = footerView.getChildAt(1);
		loadMoreView.setOnClickListener(this);
		listView.addFooterView(footerView, null, false);
	}
	
	@Override
	public void onFailure(TaskError error) {
		setHasMore(false);
		setVisible(loadMoreView, true);
	}
	
	protected final void setHasMore(boolean hasMore) {
		synchronized (lock) {
			hideProgress();
			this.hasMore = hasMore;
			loading = false;
		}
	}

	@Override
	public void onSuccess(Object data) {
		ListView list = getListView();
		int count = list.getCount();
		// Computed before appending: true when the list is empty or its last row is already
		// visible. For example, count 21 with last visible 20 gives true.
		boolean scheduleCheck = count < 1 || list.getLastVisiblePosition() >= (count - 1);
		
		if (data != null) {
			appendItems(data);
		}
		
		if (scheduleCheck) {
			// refreshList is called only when the end of the list was in view.
			refreshList();
		}

		// Recomputes hasMore from the subclass, clears loading and hides the progress bar.
		setHasMore(hasMorePages());
	}

	@Override
	protected boolean shouldAddFooter() {
		// The load-more footer is added by onViewReady instead.
		return false;
	}

	@Override
	protected void onActivated() {
		super.onActivated();
		scheduleLoadCheck();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setOnScrollListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == loadMoreView) {
			setVisible(v, false);
			synchronized (lock) {
				// A tap turns paging back on only if no request is in flight; requestNextPage then
				// repeats its own checks.
				hasMore = !loading && !hasPendingRequest(); 
			}
			requestNextPage();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		scheduleLoadCheck();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		checkLoadMore(firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public void onStop() {
		// Any running page task is cancelled before the superclass stops.
		cancelTask();
		super.onStop();
	}

	protected abstract boolean hasMorePages();

	protected abstract ApiRequest buildRequest();
}
