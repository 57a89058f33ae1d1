/*
 * Binds review-like content into a list row and handles clicks inside it. bindItem runs
 * RemarkHolder.bind, then sets the name, rating and name tags from subclass hooks; for Review
 * entities it also binds the like, comments and options buttons and the photo grid. onClick does
 * not keep the bound item: it walks up to the enclosing ListView row and reads the Review from the
 * adapter, so clicks only work inside a ListView. Edit permissions and menu results go to a
 * ReviewActions listener that is held weakly and set through setActions.
 */
package com.evrevo.common.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.yell.ExtraKey;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.RequestCodes;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.fragment.ReviewCommentsFragment;
import com.evrevo.yell.fragment.add.EditReviewFragment;
import com.evrevo.yell.model.CompanyContent;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.UserContent;
import com.evrevo.yell.model.company.CompanyBase;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.remote.SendReviewLikeService;
import com.evrevo.yell.view.PhotoTableLayout;

import java.lang.ref.WeakReference;

public abstract class ReviewHolder<T extends UserContent> extends RemarkHolder<T> implements PopupMenu.OnMenuItemClickListener {
	public final RatingBar ratingBar;
	public final TextView commentsCountView;
	public final TextView likeButton;

	private final ImageView optionsButton;
	private ViewStub photosStub;
	private PhotoTableLayout photosLayout;

	/**
	 * A weak reference, so getActions returns null once the listener has been collected and every
	 * caller must handle that.
	 */
	private WeakReference<ReviewActions> actionListener;

	/**
	 * canEdit gates editing together with the review's own canEdit flag, getEditTarget supplies
	 * the company for the edit screen, and onItemAction receives the review id and the chosen menu
	 * item id.
	 */
	public interface ReviewActions {
		boolean canEdit(Review review);

		CompanyBase getEditTarget(Review review);

		boolean onItemAction(long reviewId, int itemId);
	}

	protected ReviewHolder(View itemView, int commentsRes, boolean savePoint) {
		super(itemView, commentsRes, savePoint);
		// main content
		ratingBar = (RatingBar) itemView.findViewById(R.id.ru_yell_reviewScoreView);

		commentsCountView = (TextView) itemView.findViewById(R.id.ru_yell_remark_comments_count);
		if (commentsCountView != null) {
			commentsCountView.setOnClickListener(this);
		}

		likeButton = (TextView) itemView.findViewById(R.id.ru_yell_review_like_button);
		if (likeButton != null) {
			likeButton.setOnClickListener(this);
		}
		if (savePoint && textView != null) {
			textView.setOnClickListener(this);
		}

		optionsButton = (ImageView) itemView.findViewById(R.id.ru_yell_review_options);
		if (optionsButton != null) {
			optionsButton.setOnClickListener(this);
		}

		// photos
		photosLayout = (PhotoTableLayout) itemView.findViewById(R.id.ru_yell_review_photos_block);
		if (photosLayout != null) {
			// just layout included
			photosLayout.setOnPhotoClickListener(this);
		}
		else {
			// When the layout has no photos block, the stub is kept and inflated the first time a
			// review with photos is bound.
			photosStub = (ViewStub) itemView.findViewById(R.id.ru_yell_item_photo_layout_stub);
		}
	}


	/**
	 * These constructors use the remark subtitle view for the date and enable click handling on
	 * the image, name and text.
	 */
	public ReviewHolder(View itemView, boolean savePoint) {
		this(itemView, R.id.ru_yell_remark_subtitle, savePoint);
	}

	public ReviewHolder(View itemView) {
		this(itemView, true);
	}

	private void addMenuItem(Menu menu, int itemId, int titleId, Intent action) {
		MenuItem item = menu.add(0, itemId, 0, titleId);
		item.setIntent(action);
	}

	/**
	 * Opens the gallery at the given index, clamped to the last photo; for example, with 2 photos
	 * index 2 opens index 1. Extras are sent only when a company (info or a positive id) and a
	 * positive user id are both known; otherwise no extras are sent.
	 */
	private void openPhotos(MainActivity activity, int index, Review review) {
		if (review != null && !CommonUtils.isEmptyCollection(review.photos)) {
			Bundle extra = new Bundle();
			if (review.company != null) {
				extra.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(review.company));
			}
			else if (review.targetId > 0) {
				extra.putLong(ExtraKey.COMPANY_ID.toString(), review.targetId);
			}
			// Without an author this falls back to getCurrentUserId, which returns 0 unless
			// overridden, so such reviews send no extras.
			long uid = review.author != null ? review.author.id : getCurrentUserId();
			if (extra.isEmpty() || uid <= 0) {
				extra = null;
			}
			else {
				extra.putLong(ExtraKey.USER_ID.toString(), uid);
			}
			index = Math.min(index, review.photos.size() - 1);
			YellViewHelper.openGallery(activity, extra, index, review.photos);
		}
	}

	private void bindPhotos(Review review) {
		boolean show = !CommonUtils.isEmptyCollection(review.photos);
		// The stub reference is dropped after the first inflation because a ViewStub can be
		// inflated only once; after that the layout is reused, and it is hidden for reviews
		// without photos.
		if (show && photosLayout == null && photosStub != null) {
			// init stub on demand
			photosLayout = (PhotoTableLayout) photosStub.inflate();
			photosLayout.setOnPhotoClickListener(this);
			photosStub = null;
		}
		if (photosLayout != null) {
			photosLayout.setPhotos(review.photos);

			CommonUtils.setVisible(photosLayout, show);
		}
	}

	/**
	 * Climbs the parents until one is a ListView and returns the child directly under it, which is
	 * the row view; returns null when the view is not inside a ListView.
	 */
	private View findListItem(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ListView) {
			return view;
		}
		else if (parent instanceof View) {
			return findListItem((View) parent);
		}
		return null;
	}


	private void bindButtons(Review review) {
		if (review == null) {
			CommonUtils.setVisible(likeButton, false);
			CommonUtils.setVisible(commentsCountView, false);
			CommonUtils.setVisible(optionsButton, false);
			return;
		}
		ReviewActions actions = getActions();
		if (optionsButton != null) {
			if (actions != null) {
				boolean visible = false;
				// Sharing takes priority: a shareable review shows the overflow icon, whose popup
				// also offers editing; otherwise an editable review shows the edit icon directly.
				if (review.shareable) {
					// the review could be shared
					visible = true;
					optionsButton.setImageResource(R.drawable.ru_yell_ic_more_horizontal);
				}
				else if (actions.canEdit(review) && review.canEdit) {
					// the review could be edited
					visible = true;
					optionsButton.setImageResource(R.drawable.ru_yell_ic_edit_grey);
				}
				CommonUtils.setVisible(optionsButton, visible);
			}
			else {
				CommonUtils.setVisible(optionsButton, false);
			}
		}

		if (likeButton != null) {
			MainActivity activity = YellViewHelper.getMainActivity(likeButton);
			boolean signedIn = activity != null && activity.getAccountStore().isLoggedIn();
			// Signed-out users always get an enabled button so a tap can lead to login; signed-in
			// users get one only when the review allows voting.
			boolean enabled = review.canVote || !signedIn;
			// With no votes and an enabled button, the label is the uppercased "useful" string;
			// otherwise it is the count, so a disabled button with 0 votes shows "0".
			CharSequence text = review.useful <= 0 && enabled ? likeButton.getResources().getString(R.string.ru_yell_useful).toUpperCase() : review.useful + "";
			CommonUtils.setText(likeButton, text);
			likeButton.setEnabled(enabled);
			likeButton.setSelected(review.isVoted);
			CommonUtils.setVisible(likeButton, true);
		}
		if (commentsCountView != null) {
			// A count of 0 is still shown when replies are allowed, giving the user a way into the
			// comments screen.
			if (review.commentsCount > 0) {
				commentsCountView.setText(review.commentsCount + "");
				CommonUtils.setVisible(commentsCountView, true);
			}
			else if (review.canReply) {
				commentsCountView.setText("0");
				CommonUtils.setVisible(commentsCountView, true);
			}
			else {
				CommonUtils.setVisible(commentsCountView, false);
			}
		}

	}


	protected final <I extends CompanyContent> I findItemAt(View view, Class<I> type) {
		// find the ListView parent, then the position of the list item and the item at that position
		View item = findListItem(view);
		// Returns null when the view is not in a ListView, when the row position is invalid, or
		// when the adapter item is not of the requested type.
		if (item != null) {
			ListView list = (ListView) item.getParent();
			int position = list.getPositionForView(item);
			if (position != ListView.INVALID_POSITION) {
				Object data = list.getItemAtPosition(position);
				if (data != null && type.isInstance(data)) {
					//noinspection unchecked
					return (I) data;
				}
			}
		}
		return null;
	}

	protected final Review getReviewAt(View view) {
		return findItemAt(view, Review.class);
	}

	protected final void setActions(ReviewActions actions) {
		if (actions != null) {
			actionListener = new WeakReference<ReviewActions>(actions);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		ReviewActions actions = getActions();
		if (actions == null) {
			return false;
		}
		Intent intent = item.getIntent();
		// The review id comes from the intent attached in addMenuItem; a missing intent gives id
		// 0.
		return actions.onItemAction(intent != null ? intent.getLongExtra(ExtraKey.REVIEW_ID.toString(), 0) : 0, item.getItemId());
	}

	protected long getCurrentUserId() {
		return 0;
	}

	protected final void bindItem(T entity, int imageWidth) {
		bind(entity, imageWidth);
		CommonUtils.setText(nameView, getNameText(entity));
		if (ratingBar != null) {
			ratingBar.setRating(getRating(entity));
		}
		Long nameTagId = getNameTagId(entity);
		imageView.setTag(nameTagId);
		nameView.setTag(nameTagId);
		// Buttons and photos apply only to Review entities; other content gets only the name,
		// rating, text and image.
		if (entity instanceof Review) {
			Review review = (Review) entity;
			bindButtons(review);
			bindPhotos(review);
		}
	}

	protected final ReviewActions getActions() {
		return actionListener != null ? actionListener.get() : null;
	}

	protected abstract Long getNameTagId(T entity);

	protected abstract String getNameText(T entity);

	protected abstract float getRating(T entity);

	@Override
	public void onClick(View v) {
		// The review is read from the list adapter rather than from the bound item, so clicks
		// outside a ListView row are ignored.
		Review review = getReviewAt(v);
		if (review == null) return;

		// The first tap on collapsed text expands it and sets the authored flag, so the expanded
		// state survives rebinding; later taps are not handled by this branch.
		if (textView != null && v == textView && !review.authored) {
			review.authored = true;
			setExpanded(true);
			return;
		}
		MainActivity activity = YellViewHelper.getMainActivity(v);
		if (activity != null) {
			final String reviewId = ExtraKey.REVIEW_ID.toString();
			ReviewActions actions = getActions();
			if (optionsButton != null && v == optionsButton && actions != null) {
				// options

				boolean editable = actions.canEdit(review);
				if (review.shareable) {
					// show popup
					PopupMenu popup = new PopupMenu(activity, v);
					Menu menu = popup.getMenu();
					// Every menu item carries the same intent holding the review id, which
					// onMenuItemClick reads back.
					Intent intent = new Intent(reviewId).putExtra(reviewId, review.id);

					if (editable && review.canEdit) {
						addMenuItem(menu, R.id.ru_yell_action_edit_review, R.string.ru_yell_edit_review, intent);
					}
					addMenuItem(menu, R.id.ru_yell_share_facebook, R.string.ru_yell_share_with_facebook, intent);
					addMenuItem(menu, R.id.ru_yell_share_vkontakte, R.string.ru_yell_share_with_vk, intent);
					addMenuItem(menu, R.id.ru_yell_share_odnoklassniki, R.string.ru_yell_share_with_okru, intent);

					popup.setOnMenuItemClickListener(this);
					popup.show();
				}
				else if (editable && review.canEdit) {
					// open the edit screen
					activity.getScreenController().openFragment(EditReviewFragment.newInstance(review, actions.getEditTarget(review)));
				}
			}
			else if (likeButton != null && v == likeButton) {
				// send like
				boolean success = activity.getAccountStore().isLoggedIn();
				if (success) {
					Intent request = SendReviewLikeService.createLikeIntent(review, activity);
					if (request != null) {
						activity.startService(request);
					}
					else {
						success = false;
					}
				}
				if (!success) {
					review.isVoted = false;
					review.canVote = false;
				}
				bindButtons(review);
				if (!success) {
					activity.getScreenController().openLogin(RequestCodes.getFourthRequestCode(), CommonUtils.bundleOf(reviewId, review.id));
				}
			}
			else if (commentsCountView != null && v == commentsCountView && (review.commentsCount > 0 || review.canReply)) {
				// open the comments screen
				ReviewCommentsFragment comments = new ReviewCommentsFragment();
				Bundle args = new Bundle();
				args.putLong(ExtraKey.REVIEW_ID.toString(), review.id);
				if (review.company != null) {
					args.putParcelable(ExtraKey.COMPANY_INFO.toString(), new CompanyInfoParcelable(review.company));
				}
				comments.setArguments(args);
				activity.getScreenController().openFragment(comments);
			}
			else if (photosLayout != null && !CommonUtils.isEmptyCollection(review.photos)) {
				// open gallery
				if (photosLayout.isPrimaryView(v)) {
					openPhotos(activity, 0, review);
				}
				else {
					// With exactly two photos, grid index 1 opens photo 0 and index 2 opens photo
					// 1; with any other count, the grid index is used as is.
					boolean single = review.photos.size() == 2;
					int index = photosLayout.getPhotoIndex(v);
					if (index == 1) {
						openPhotos(activity, single ? 0 : 1, review);
					}
					else if (index == 2) {
						openPhotos(activity, single ? 1 : 2, review);
					}
				}
			}
		}
	}

	/**
	 * Typed variant for Review subclasses: bindReview forwards to bindItem, and the rating comes
	 * from getScore, which returns the review's score unless overridden.
	 */
	public static abstract class TypedReviewHolder<T extends Review> extends ReviewHolder {
		public TypedReviewHolder(View view) {
			super(view);
		}

		protected TypedReviewHolder(View view, int commentsRes, boolean savePoint) {
			super(view, commentsRes, savePoint);
		}

		protected float getScore(T review) {
			return review.score;
		}

		public final void bindReview(T review, int imageWidth) {
			bindItem(review, imageWidth);
		}

		@Override
		protected float getRating(UserContent entity) {
			return getScore((T) entity);
		}
	}
}
