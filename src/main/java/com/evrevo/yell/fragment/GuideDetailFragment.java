/*
 * Shows one guide: a header with its title, preview text, author block and cover photo, followed
 * by one numbered row per review. buildInitialRequest asks for the guide by guideId. The parsed
 * Story reaches showData, which fills the header and passes the story to addItem so that
 * ReviewAdapter can expand it into review rows. The same Story, read back through getSelectedItem,
 * answers review lookups by id, supplies the title text and serves author clicks. Account updates,
 * logout, refresh and most logins reload the data, and guideId and editionId are kept in saved
 * state.
 */
package com.evrevo.yell.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.common.adapter.ReviewHolder;
import com.evrevo.common.adapter.WeakDataListAdapter;
import com.evrevo.common.CommonUtils;
import com.evrevo.common.image.ImageLoader;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.contract.LoadingView;
import com.evrevo.yell.contract.ReviewProvider;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.Story;
import com.evrevo.yell.model.UserContent;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.ApiResponseParser;
import com.evrevo.yell.remote.ApiLoaderTask;
import com.evrevo.yell.remote.BaseApiTask;

/**
 * Guide page
 * 
 */
public class GuideDetailFragment extends RemoteRequestFragment<Story, Review> implements ReviewProvider, LoadingView {
	
	/**
	 * Bundle key under which onSaveCustomState stores guideId. The class-name prefix keeps it
	 * apart from keys written by other classes into the same bundle.
	 */
	public static final String GUIDE_ID_KEY = GuideDetailFragment.class.getName() + "_guide_id";
	
	/**
	 * Row holder for one review. On top of the ReviewHolder fields it binds a one-based rank label
	 * and an address subtitle, and it tags a target block with the review's company or target id.
	 */
	private static class ReviewViewHolder extends ReviewHolder {

		private final TextView subtitleView;
		private final TextView chartView;
		private final View targetView;
		
		private ReviewViewHolder(View view, ReviewActions reviewActions) {
			super(view, 0, false);
			setActions(reviewActions);
			this.chartView = (TextView) view.findViewById(R.id.ru_yell_guide_review_chart);
			this.subtitleView = (TextView) view.findViewById(R.id.ru_yell_remark_subtitle);
			this.targetView = view.findViewById(R.id.ru_yell_remark_target_block);
			// The target block and the inherited text view both route their clicks to this
			// holder's onClick.
			this.targetView.setOnClickListener(this);
			textView.setOnClickListener(this);
		}

		/**
		 * bindItem fills the shared review fields first. The rank is one-based, so position 0 is
		 * formatted as 1 through ru_yell_guide_chart_format.
		 */
		private void bindReview(Review review, int position) {
			bindItem(review, 0);
			Context context = getContext();
			
			// With no context the rank label is left as it was, and the rest of the row is still
			// bound.
			if (context != null) {
				CommonUtils.setText(chartView, context.getString(R.string.ru_yell_guide_chart_format, position + 1));
			}
			
			CommonUtils.setText(subtitleView, review.getAddress());
			
			// The tag is the company object when there is one, otherwise the target id if it is
			// positive, otherwise null. For example, no company and targetId 0 leaves a null tag.
			if (review.company != null) {
				targetView.setTag(review.company);
			} else {
				targetView.setTag(review.targetId > 0 ? review.targetId : null);
			}
		}
		
		/**
		 * These Review overloads serve the UserContent overrides below. The casts hold because
		 * this holder only binds Review rows. The avatar and name get no review id tag.
		 */
		protected Long getNameTagId(Review data) {
			return null;
		}
		
		@Override
		protected Long getNameTagId(UserContent data) {
			return getNameTagId((Review) data);
		}
		
		protected String getNameText(Review data) {
			return data.getName();
		}
		
		@Override
		protected String getNameText(UserContent data) {
			return getNameText((Review) data);
		}

		protected String getImageUrl(Review data) {
			return data.getLastPhoto();
		}

		@Override
		protected String getImageUrl(UserContent data) {
			return getImageUrl((Review) data);
		}

		protected float getRating(Review data) {
			return data.score;
		}

		@Override
		protected float getRating(UserContent data) {
			return getRating((Review) data);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			
			// Only the target block gets extra handling here; every other click is left to
			// ReviewHolder.onClick.
			if (v == targetView) {
				YellViewHelper.updateTagState(v);
			}
		}
	}

	/**
	 * Expands one Story into its reviews: the count and each item come from story.reviews.
	 */
	private static class ReviewAdapter extends WeakDataListAdapter<Review, Story> {

		ReviewAdapter(ReviewHolder.ReviewActions reviewActions) {
			super(reviewActions);
		}
		
		@Override
		protected View getItemView(Review value, int position,
				View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = CommonUtils.inflateLayoutInto(parent.getContext(), R.layout.ru_yell_item_guide_review, parent);
				// One holder is created per inflated view and kept in its tag, so recycled views
				// reuse it.
				convertView.setTag(new ReviewViewHolder(convertView, getListener()));
			}
			
			ReviewViewHolder holder = (ReviewViewHolder) convertView.getTag();
			holder.bindReview(value, position);
			return convertView;
		}
		
		@Override
		protected int countItems(Story data) {
			return data.reviews.size();
		}

		@Override
		protected Review getItemFor(Story data, int position) {
			return data.reviews.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			Review item = getItem(position);
			// Rows without a review report id 0.
			return item == null ? 0 : item.id;
		}
	}
	
	/**
	 * Header views, looked up in onViewReady. showData uses them, so it depends on onViewReady
	 * having run first.
	 */
	private ViewGroup infoBlock;
	private ViewGroup photoBlock;
	private ViewGroup avatarView;
	private TextView userNameView;
	private TextView countView;
	private TextView textView;
	private TextView titleView;
	
	/**
	 * Values below 1 mean no guide is known, and buildInitialRequest then returns null. editionId
	 * is only saved and restored here.
	 */
	private long guideId;
	private long editionId;
	

	@Override
	protected DataListAdapter<Review, Story> createAdapter() {
		// The fragment itself receives the review row actions.
		return new ReviewAdapter(this);
	}

	@Override
	protected ApiLoaderTask<Story> createLoader(ApiRequest request) {
		return new ApiResponseParser(this, request);
	}

	@Override
	protected void showData(Object data) {
		// The data must be a Story; any other type makes this cast fail.
		final Story story = (Story) data;
		
		CommonUtils.setText(titleView, story.title);

		// A blank preview hides the text view instead of showing an empty line.
		if (CommonUtils.isBlank(story.previewText)) {
			setVisible(textView, false);
		} else {
			CommonUtils.setText(textView, story.previewText);
			setVisible(textView, true);
		}
		
		if (story.author != null) {
			// Falls back to the small avatar when the author's big avatar URL is blank.
			String imageUrl = story.author.getAvatarUrl();
			setVisible(userNameView, true);
			setVisible(countView, true);
			setVisible(avatarView, true);
			CommonUtils.setText(userNameView, story.author.name);
			
			// The label is formatted with the review count and the suffix getCompanySuffix picks
			// for that count. For example, 3 reviews passes 3 and the suffix chosen for 3.
			CommonUtils.setText(countView, getString(R.string.ru_yell_guide_count_format, 
					story.reviews.size(), 
					CommonUtils.getCompanySuffix(getResources(), story.reviews.size())
				));
			
			MainActivity context = getMainActivity();
			context.getUiController().loadPreview(imageUrl, avatarView, 0);
		} else {
			setVisible(userNameView, false);
			setVisible(countView, false);
			setVisible(avatarView, false);
		}

		// Without a photo URL the photo block is hidden and the three header texts lose their
		// selected state. With one, the texts are selected and the info block is raised above the
		// photo.
		if (story.image == null || CommonUtils.isBlank(story.image.photoUrl)) {
			setVisible(photoBlock, false);
			userNameView.setSelected(false);
			countView.setSelected(false);
			titleView.setSelected(false);
		} else {
			setVisible(photoBlock, true);
			userNameView.setSelected(true);
			countView.setSelected(true);
			titleView.setSelected(true);
			infoBlock.bringToFront();
			final ViewGroup parent = (ViewGroup) infoBlock.getParent();
			
			// Before KitKat, bringToFront needs the parent to lay out and redraw again before the
			// new child order shows.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				parent.requestLayout();
				parent.invalidate();
			}
			
			// The image load is posted to the parent, so it runs on a later pass of the UI thread,
			// after the pending layout. It reads the final story captured above.
			parent.post(new Runnable() {

				@Override
				public void run() {
					ImageLoader.load(story.image.photoUrl, photoBlock, getMainActivity().getUiController().getContentSize(), 0, true);
				}
			});
			
		}
		
		// The story is handed to the adapter only after the header has been bound.
		addItem(story);
	}

	@Override
	protected void onViewReady(View contentView) {
		super.onViewReady(contentView);

		Context context = contentView.getContext();
		ListView listView = getListView();
		View headerView = CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_guide_header, listView);
		infoBlock = (ViewGroup) headerView.findViewById(R.id.ru_yell_guide_info_block);
		photoBlock = (ViewGroup) headerView.findViewById(R.id.ru_yell_guide_photo_block);
		titleView = (TextView) headerView.findViewById(R.id.ru_yell_guide_title);
		avatarView = (ViewGroup) headerView.findViewById(R.id.ru_yell_guide_user_avatar);
		avatarView.setOnClickListener(this);
		userNameView = (TextView) headerView.findViewById(R.id.ru_yell_guide_user_name);
		userNameView.setOnClickListener(this);
		countView = (TextView) headerView.findViewById(R.id.ru_yell_guide_count_label);
		textView = (TextView) headerView.findViewById(R.id.ru_yell_guide_text);

		// The header carries no data and is not selectable, so taps reach the listeners of its
		// avatar and name views.
		listView.addHeaderView(headerView, null, false);
	}

	/**
	 * Account updates, refresh and logout all reload the guide from scratch with
	 * clearAndReload(true).
	 */
	@Override
	public void onAccountUpdated() {
		clearAndReload(true);
	}

	@Override
	public void onLoggedIn(String loginTarget) {
		// The data is reloaded unless this fragment was the login target.
		if (!hasTag(loginTarget)) {
			clearAndReload(true);
		}
	}

	@Override
	public void refresh() {
		clearAndReload(true);
	}

	@Override
	public void onLoggedOut() {
		clearAndReload(true);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_loadable_list;
	}

	@Override
	public String getTitle() {
		return "Guide";
	}

	@Override
	public int getTitleRes() {
		return R.string.ru_yell_loading;
	}

	@Override
	public Review getReview(long id) {
		
		// Linear scan of the loaded story's reviews. It returns null when nothing is loaded or no
		// id matches; with duplicate ids the first match wins.
		Story story = getSelectedItem();
		
		if (story != null && !story.reviews.isEmpty()) {
			
			for (Review r : story.reviews) {
				
				if (r.id == id) {
					return r;
				}
			}
		}
		
		return null;
	}

	@Override
	public String getTitleText(Context context) {
		Story story = getSelectedItem();
		// Until a story has loaded, the superclass title is used.
		return story == null ? super.getTitleText(context) : story.title;
	}

	@Override
	protected BaseApiTask createRequest(ApiRequest req) {
		// Initial and later requests both go through createLoader, and so through
		// ApiResponseParser.
		return createLoader(req);
	}

	@Override
	protected ApiRequest buildInitialRequest() {
		
		// Without a guide id there is nothing to request.
		if (guideId < 1) {
			return null;
		}
		
		ApiRequest result = new ApiRequest(ApiMethod.GUIDE_GET).addLongParam("id", guideId);
		// The session adds its auth data to the request before the request is returned.
		getAppSession().applyAuth(result);
		return result;
	}

	@Override
	protected void onSaveCustomState(Bundle outState) {
		// Both ids are written before the superclass saves its own state.
		writeLong(outState, GUIDE_ID_KEY, guideId);
		writeLong(outState, ExtraKey.EDITION_ID, editionId);
		super.onSaveCustomState(outState);
	}
	
	
	@Override
	protected void onRestoreCustomState(Bundle state, boolean loadDeep) {
		super.onRestoreCustomState(state, loadDeep);

		// Ids are read back on a deep load, or when no guide id is set yet. For example, with
		// guideId 42 already set and loadDeep false, 42 is kept.
		if (loadDeep || guideId < 1) {
			guideId = readLong(state, GUIDE_ID_KEY, loadDeep);
			editionId = readLong(state, ExtraKey.EDITION_ID, loadDeep);
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v == avatarView || v == userNameView) {
			Story item = getSelectedItem();
			// The profile opens only when a story is loaded and its author exists with an id above
			// 0.
			if (item != null && item.author != null && item.author.id > 0) {
				MainActivity activity = getMainActivity();
				activity.getUiController().showProfile(item.author.id);
			}
		}
	}
}
