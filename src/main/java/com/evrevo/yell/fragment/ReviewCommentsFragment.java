/*
 * Shows one review followed by its comments and lets the user post a reply. The review id and
 * company info come from the arguments or saved state, and buildInitialRequest loads the review
 * with up to 1000 comments. showData stores the review as the selected item, and
 * updateCommentBlock shows the reply box only when the review allows replies. Sending runs a
 * CommentSaveRequest whose result reaches onRequestSuccess, where the comment is appended, the
 * count raised, a broadcast sent and the list scrolled to the end. On an error the typed text is
 * kept and the field re-enabled. A footer spacer is kept at least as tall as the comment block.
 */
package com.evrevo.yell.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.common.adapter.ReviewHolder.ReviewActions;
import com.evrevo.common.adapter.ModeratedRemarkHolder;
import com.evrevo.common.adapter.WeakDataListAdapter;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.BroadcastHelper;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.adapter.CompanyItemViewHolder;
import com.evrevo.yell.contract.LoadingView;
import com.evrevo.yell.contract.ReviewProvider;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.Review.ReviewComment;
import com.evrevo.yell.model.Verifiable;
import com.evrevo.yell.model.company.CompanyBase;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.ApiLoaderTask;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.CommentIdRequest;
import com.evrevo.yell.remote.CommentSaveRequest;
import com.evrevo.yell.remote.RequestListener;

import java.util.ArrayList;

public class ReviewCommentsFragment extends RemoteRequestFragment<Review, Verifiable> implements TextWatcher, ReviewProvider, LoadingView, RequestListener
{
	/**
	 * Bundle key under which the typed draft is saved and restored.
	 */
	private static final String COMMENT_TEXT_KEY = ReviewCommentsFragment.class.getName() + "_comment_text";
	/**
	 * Values below 1 mean there is no review to load or reply to.
	 */
	private long reviewId;

	private CompanyInfoParcelable companyInfo;
	/**
	 * Draft from saved state, applied once by updateCommentBlock and then cleared.
	 */
	private String pendingCommentText;
	private View commentBlock;

	private EditText commentField;
	/**
	 * The running save, kept so onStop can cancel it.
	 */
	private CommentSaveRequest commentTask;
	private ImageButton sendButton;
	private View sendIndicator;

	/**
	 * Blank, non-selectable list footer whose height tracks the comment block.
	 */
	private View footerSpacer;

	@Override
	public int getTitleRes()
	{
		return R.string.ru_yell_review;
	}

	@Override
	public String getTitle()
	{
		return "Review with comments";
	}

	@Override
	protected int getLayoutRes()
	{
		return R.layout.ru_yell_commented_loadable_list;
	}

	/**
	 * Hides the block when there is no review or replies are not allowed. Otherwise it fills the
	 * field from the restored draft if there is one, or else re-sets the field's own text, and
	 * enables sending only for non-empty text.
	 */
	private void updateCommentBlock()
	{
		final Review review = getSelectedItem();

		if (review == null || !review.canReply)
			CommonUtils.setVisible(commentBlock, false);
		else
		{
			CommonUtils.setVisible(commentBlock, true);

			String text;
			if (pendingCommentText != null)
				text = pendingCommentText.trim();
			else
				text = getCommentText();

			CommonUtils.setText(commentField, text);

			CommonUtils.setViewEnabled(commentField, true);

			updateSendButton(text);

			// Cleared so the draft is applied only once and later calls keep what the user typed.
			pendingCommentText = null;

			// Posted so the block's measured height is read after the current pass rather than
			// immediately after it was shown.
			commentBlock.post(new Runnable()
			{
				@Override
				public void run()
				{
					resizeFooter();
				}
			});
		}
	}

	/**
	 * Returns the shown review only when the ids match; any other id gives null.
	 */
	@Override
	public Review getReview(long id)
	{
		final Review review = getSelectedItem();

		if (review != null && review.id == id)
			return review;

		return null;
	}

	/**
	 * Needs both views; the send icon is cleared and the indicator spins in its place.
	 */
	private void showSendProgress()
	{
		if (sendButton != null && sendIndicator != null)
		{
			sendButton.setImageDrawable(null);
			setVisible(sendIndicator, true);
			Animation rotateAnimation = AnimationUtils.loadAnimation(getMainActivity(), R.anim.ru_yell_rotate);
			sendIndicator.startAnimation(rotateAnimation);
		}
	}

	/**
	 * Each part is reset on its own, so this works even if only one view exists.
	 */
	private void hideSendProgress()
	{
		if (sendIndicator != null)
		{
			setVisible(sendIndicator, false);
			sendIndicator.clearAnimation();
		}
		if (sendButton != null)
			sendButton.setImageResource(R.drawable.ru_yell_ic_send);
	}

	private boolean isCommentTaskRunning()
	{
		return CommonUtils.isTaskRunning(commentTask);
	}

	/**
	 * The field is nulled even when the task had already finished.
	 */
	private void cancelCommentTask()
	{
		if (isCommentTaskRunning())
			commentTask.cancel();
		commentTask = null;
	}

	@Override
	protected BaseApiTask createRequest(ApiRequest request)
	{
		return createLoader(request);
	}

	@Override
	protected void onSaveCustomState(Bundle out)
	{
		writeLong(out, ExtraKey.REVIEW_ID, reviewId);
		// The typed draft is saved with the id and company so it survives recreation.
		writeString(out, COMMENT_TEXT_KEY, getCommentText());
		writeParcelable(out, ExtraKey.COMPANY_INFO, companyInfo);

		super.onSaveCustomState(out);
	}

	@Override
	protected void onRestoreCustomState(Bundle savedInstanceState, boolean fromIntent)
	{
		super.onRestoreCustomState(savedInstanceState, fromIntent);

		// Arguments are read when coming from the intent or when no valid id is held yet, so a
		// restore does not replace an id already set.
		if (fromIntent || reviewId < 1)
		{
			reviewId = readLong(savedInstanceState, ExtraKey.REVIEW_ID, fromIntent);
			companyInfo = readValue(CompanyInfoParcelable.class, savedInstanceState, ExtraKey.COMPANY_INFO, fromIntent);
		}

		// A draft already pending is kept; the saved text fills it only when it is blank.
		if (CommonUtils.isBlank(pendingCommentText))
			pendingCommentText = readString(savedInstanceState, COMMENT_TEXT_KEY, false);
	}

	@Override
	public void onRequestError(TaskError error)
	{
		// Once a review is shown, any error is treated as a failed comment save: the field is
		// re-enabled and the button follows the text. Before that, the base class handles it as a
		// load error.
		if (error != null)
		{
			hideSendProgress();
			if (getSelectedItem() == null)
				super.onRequestError(error);
			else
			{
				updateSendButton(getCommentText());
				CommonUtils.setViewEnabled(commentField, true);
				showTaskError(error, R.string.ru_yell_comment_save_error);
			}
		}
	}

	@Override
	protected void onReviewUpdated(Review review, boolean fromAdapter)
	{
		final Review current = getSelectedItem();
		// For the shown review, an update while the fragment is not actively shown cancels both
		// tasks and passes a null review to addItem; while it is shown the update is ignored.
		// Other reviews go to the base class.
		if (current != null && review.id == current.id)
		{
			if (!isActivelyShown())
			{
				cancelCommentTask();

				cancelRequest();
				addItem((Review) null);
			}
		}
		else
			super.onReviewUpdated(review, fromAdapter);
	}

	@Override
	public void onRequestSuccess(Object result)
	{
		hideSendProgress();

		// A saved comment is told apart from the loaded review by its result type.
		if (result instanceof ReviewComment)
		{
			final Review review = getSelectedItem();
			if (review == null)
				showTaskError(TaskError.LOAD_ERROR, 0);
			else
			{
				ReviewComment comment = (ReviewComment) result;
				// An official comment is shown under the review target's id and name. When it has
				// no large avatar, both avatar fields take the review's last photo.
				if (comment.official && comment.author != null && review.isReady())
				{
					comment.author.id = review.targetId;
					comment.author.name = review.getName();

					if (CommonUtils.isBlank(comment.author.avatarBig))
						comment.author.avatar = comment.author.avatarBig = review.getLastPhoto();
				}

				if (review.comments == null)
					review.comments = new ArrayList<ReviewComment>();
				review.comments.add(comment);

				// Kept in step with the appended comment so the count matches the list.
				review.commentsCount++;
				CommonUtils.setText(commentField, "");
				updateCommentBlock();
				refreshList();

				// The broadcast carries the review id and the comment's rank under the count
				// extra.
				BroadcastHelper.sendBroadcast(getMainActivity(),
						new Intent("com.evrevo.yell.COMMENT.ADDED")
						.putExtra(ExtraKey.REVIEW_ID.toString(), review.id)
						.putExtra("com.evrevo.yell.COMMENT.COUNT", comment.rank));

				// Posted so the scroll runs after refreshList's change; the last position includes
				// the footer spacer.
				final ListView listView = getListView();
				if (listView != null)
					listView.post(new Runnable()
					{
						public void run()
						{
							if (listView.getAdapter() != null && !listView.getAdapter().isEmpty())
								listView.smoothScrollToPosition(listView.getCount() - 1);
						}
					});
			}
		}
		else
			super.onRequestSuccess(result);
	}

	@Override
	protected void onViewReady(View view)
	{
		super.onViewReady(view);

		// Found here, before onActivityCreated looks up the field and buttons inside it.
		commentBlock = findViewOrNull(R.id.ru_yell_comment_block);

		// footer
		final int footerHeight = CommonUtils.roundDipToPixels(getMainActivity(), 75);
		final AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, footerHeight);

		footerSpacer = new View(getMainActivity());
		footerSpacer.setMinimumHeight(footerHeight);
		footerSpacer.setLayoutParams(layoutParams);

		getListView().addFooterView(footerSpacer, null, false);
	}

	@Override
	protected ApiLoaderTask<Review> createLoader(ApiRequest request)
	{
		return new CommentIdRequest(this, request);
	}

	@Override
	protected DataListAdapter<Verifiable, Review> createAdapter()
	{
		return new ReviewCommentsAdapter(this);
	}

	@Override
	protected void showData(Object data)
	{
		Review review = (Review) data;

		review.authored = true;
		review.reviewerId = getReviewerId(review);

		// The target id is replaced only by an edit-target company with a positive id.
		final CompanyBase company = getEditTarget(review);
		if (company != null && company.id > 0)
			review.targetId = company.id;

		addItem(review);

		updateCommentBlock();
	}

	@Override
	public void onLoggedIn(String loginTarget)
	{
		// Reloads unless this fragment has the login target as a tag.
		if (!hasTag(loginTarget))
			clearAndReload(true);
	}

	@Override
	public void onAccountUpdated()
	{
		clearAndReload(true);
	}

	@Override
	public void refresh()
	{
	}

	@Override
	public void onLoggedOut()
	{
		final Review review = getSelectedItem();
		if (review != null)
			review.canReply = false;

		// The views are touched only while the fragment is attached.
		if (isAdded())
			updateCommentBlock();
	}

	protected void showLoadingState()
	{
		super.showLoadingState();

		setVisible(commentBlock, false);
	}

	@Override
	protected ApiRequest buildInitialRequest()
	{
		final ApiRequest request;
		// With no valid id no request is built.
		if (reviewId < 1)
			request = null;
		else
		{
			request = new ApiRequest(ApiMethod.REVIEW_GET).addLongParam("id", reviewId).addIntParam("max", 1000);
			getAppSession().applyAuth(request);
		}
		return request;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// commentBlock must already be set by onViewReady, or these lookups fail.
		commentField = (EditText) commentBlock.findViewById(R.id.ru_yell_comment_text_field);
		commentField.addTextChangedListener(this);

		sendButton = (ImageButton) commentBlock.findViewById(R.id.ru_yell_comment_send_button);
		sendButton.setOnClickListener(this);

		sendIndicator = commentBlock.findViewById(R.id.ru_yell_comment_send_indicator);
		setVisible(sendIndicator, false);
		// The block starts hidden and appears only once a review allowing replies is shown.
		setVisible(commentBlock, false);
	}

	/**
	 * Row 0 is the review and each later row is a comment, so row n holds comments.get(n - 1).
	 */
	private static class ReviewCommentsAdapter extends WeakDataListAdapter<Verifiable, Review>
	{
		public ReviewCommentsAdapter(ReviewActions actions)
		{
			super(actions);
		}

		/**
		 * e.g. 3 comments give 4 rows; no comments or a null list give 1.
		 */
		@Override
		protected int countItems(Review review)
		{
			// the review itself comes first, then its comments
			return CommonUtils.isEmptyCollection(review.comments) ? 1 : review.comments.size() + 1;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Two types, so the list hands back a review row only for row 0 and a comment row
			// elsewhere.
			return position == 0 ? 0 : 1;
		}

		@Override
		protected Verifiable getItemFor(Review data, int position)
		{
			// Positions past the comment list give null, which getItemView shows as an empty text
			// row.
			return position == 0 ? data : CommonUtils.isEmptyCollection(data.comments) || position > data.comments.size() ? null : data.comments.get(position - 1);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		protected View getItemView(Verifiable item, int position, View content, ViewGroup parent)
		{
			View convertView = content;
			final Context context = parent.getContext();

			if (item instanceof Review)
			{
				if (convertView == null)
				{
					convertView = CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_review_commented, parent);
					// The holder is created once per inflated view and reused from its tag
					// afterwards.
					convertView.setTag(new ReviewHolder(convertView, getListener()));
				}

				Review review = (Review) item;
				ReviewHolder holder = (ReviewHolder) convertView.getTag();
				holder.bindButtons(review);
			}
			else if (item instanceof ReviewComment)
			{
				if (convertView == null)
				{
					convertView = CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_comment, parent);
					convertView.setTag(new ModeratedRemarkHolder(convertView));
				}

				ReviewComment comment = (ReviewComment) item;
				ModeratedRemarkHolder holder = (ModeratedRemarkHolder) convertView.getTag();
				// The parent review is passed along so each comment row is bound in its review's
				// context.
				Review parentReview = getData();

				holder.bindRemark(comment, parentReview);
			}
			else
			{
				// A recycled TextView is reused; any other view is replaced by a freshly inflated
				// text row.
				TextView text = convertView instanceof TextView ? (TextView) convertView : (TextView) CommonUtils.inflateLayoutInto(context, R.layout.ru_yell_item_text, parent);
				CommonUtils.setText(text, item == null ? "" : item.text);
				convertView = text;
			}

			return convertView;
		}
	}

	@Override
	public void onClick(View v)
	{
		super.onClick(v);

		// Ignored while a save is running, so repeated taps send one comment.
		if (v == sendButton && !isCommentTaskRunning())
		{
			final String text = getCommentText();

			// Texts shorter than 10 characters, as returned by getCommentText, are rejected before
			// any network check.
			if (text.length() < 10)
				getMainActivity().getUiController().showMessageById(R.string.ru_yell_too_short_comment);
			else
			{
				final Review review = getSelectedItem();
				// Falls back to the argument id when the review has not loaded yet.
				final long id = review != null ? review.id : reviewId;
				if (id < 1)
					getMainActivity().getUiController().showMessageById(R.string.ru_yell_comment_save_error);
				else if (!CommonUtils.isNetworkConnected(getMainActivity()))
					getMainActivity().getUiController().showMessageById(R.string.ru_yell_no_internet);
				else
				{
					// Button and field are disabled before the auth check; both are restored if
					// auth cannot be applied.
					updateSendButton(null);
					CommonUtils.setViewEnabled(commentField, false);

					final ApiRequest request = new ApiRequest(ApiMethod.REVIEW_REPLY).addLongParam("id", id).addParam("text", text);
					if (getAppSession().applyAuth(request))
					{
						showSendProgress();
						// The task is stored so onStop and the running check can see it.
						commentTask = (CommentSaveRequest) new CommentSaveRequest(this, request).execute();
					}
					else
					{
						updateSendButton(text);
						CommonUtils.setViewEnabled(commentField, true);
						getMainActivity().getUiController().showMessageById(R.string.ru_yell_not_authorized);
					}
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (getSelectedItem() != null)
			updateCommentBlock();
	}

	@Override
	public void onStop()
	{
		// Cancelled before the base stop so no save result arrives after the fragment has stopped.
		cancelCommentTask();
		super.onStop();
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// The block's top is stored in its own tag. The first change always resizes the footer;
		// later ones resize only when the top moved and the spacer exists, e.g. when the field
		// grows by a line.
		if (commentBlock != null && sendButton != null)
		{
			updateSendButton(s);

			final Integer oldValue = commentBlock.getTag() instanceof Integer ? (Integer) commentBlock.getTag() : null;
			final int newValue = commentBlock.getTop();
			commentBlock.setTag(newValue);

			if (oldValue == null || oldValue != newValue && footerSpacer != null)
				resizeFooter();
		}
	}

	private void updateSendButton(CharSequence s)
	{
		CommonUtils.setButtonEnabled(sendButton, s != null && s.length() > 0);
	}

	private String getCommentText()
	{
		return CommonUtils.getTextString(commentField, true);
	}

	private void resizeFooter()
	{
		// Height is the larger of the block's measured height and the spacer's minimum, e.g. a
		// 300px block over a 200px minimum gives 300px.
		final int minHeight = Math.max(commentBlock.getMeasuredHeight(), ViewCompat.getMinimumHeight(footerSpacer));

		final ViewGroup.LayoutParams layoutParams = footerSpacer.getLayoutParams();
		layoutParams.height = minHeight;
		footerSpacer.setLayoutParams(layoutParams);
	}

	/**
	 * Review row that hides the comment count and adds a subtitle linked to the reviewed company.
	 */
	private static class ReviewHolder extends CompanyItemViewHolder
	{
		private final TextView subtitleView;

		ReviewHolder(View view, ReviewActions actions)
		{
			super(view, R.id.ru_yell_remark_date, true, actions);

			subtitleView = (TextView) view.findViewById(R.id.ru_yell_remark_subtitle);
			subtitleView.setOnClickListener(this);
		}

		@Override
		public void bindButtons(Review item)
		{
			super.bindButtons(item);

			CommonUtils.setVisible(commentsCountView, false);

			// The subtitle shows a superscript arrow and a space before the review's name.
			CommonUtils.setText(subtitleView, Html.fromHtml("<sup>&#8627;</sup>&nbsp;" + item.getName()));

			// The tag holds the company object, else a positive target id, else null; the subtitle
			// click passes it to updateTagState.
			if (item.company != null)
				subtitleView.setTag(item.company);
			else
				subtitleView.setTag(item.targetId > 0 ? Long.valueOf(item.targetId) : null);
		}

		@Override
		public void onClick(View v)
		{
			super.onClick(v);

			if (v == subtitleView)
				YellViewHelper.updateTagState(v);
		}
	}
}
