/*
 * Base for user profile screens: a header block with avatar, name, counts and a follow button, a
 * gallery menu of sections, and a flipper holding section views. setupViewInternal reuses the
 * profile cached on the root view's tag when the same user id is already shown; otherwise it
 * clears the menu and calls loadProfile with the subclass's populator. The populator fills the
 * header, rebuilds the menu from resource arrays and selects the default entry. Menu ids 4, 5 and
 * 6 map to reviews, photos and badges sections. A vertical swipe on the menu or a section expands
 * or collapses the header, with its state kept in the header's tag.
 */
package com.evrevo.yell.view.user;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.AppUser;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.Photo;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.model.UserReviewsResult;
import com.evrevo.yell.model.user.UserBadges;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.MenuParentViewResolver;

import java.util.List;

public abstract class AbstractUserProfileViewResolver<T extends UserProfile>
extends MenuParentViewResolver implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Empty-state strings handed to the reviews and photos section resolvers.
	 */
	private final int noReviewsStringId;
	private final int noPhotosStringId;

	public AbstractUserProfileViewResolver(int viewId, int layoutId,
			int noReviewsStringId, int noPhotosStringId, int defaultMenuIdx) {
		super(viewId, layoutId, R.id.profile_menu, R.id.profile_container, defaultMenuIdx);
		this.noPhotosStringId = noPhotosStringId;
		this.noReviewsStringId = noReviewsStringId;
	}

	@Override
	protected final void fillMenuItems(MenuAdapter adapter) {
	}

	@Override
	protected void initViewInternal(ViewGroup viewGroup) {
		// Lets a vertical swipe over the menu toggle the header block.
		viewGroup.findViewById(menuViewId).setOnTouchListener(this);
	}

	@Override
	protected void setupViewInternal(Object sourceData, Bundle anchor, ViewGroup viewGroup) {
		// The header starts expanded when the anchor carries no saved state.
		boolean expanded = anchor.getBoolean("userBlockExpanded", true);
		View userBlock = viewGroup.findViewById(R.id.user_info_block);
		// onTouch reads this tag to know whether the block is currently expanded.
		userBlock.setTag(expanded);
		toggle(viewGroup, R.id.user_info_block, expanded);
		long userId = anchor.getLong("userId");
		View nameView = viewGroup.findViewById(R.id.user_block_name);
		// The name view's tag holds the id of the profile last populated into this view.
		long currentId = Util.getLongFromTag(nameView);
		// Same user and a cached profile: repopulate from the cache instead of requesting it
		// again.
		if( userId == currentId && viewGroup.getTag() instanceof UserProfile ) {
			// maintain state
			if( viewGroup.getTag() instanceof UserProfile ) {
				populateView(viewGroup.getTag(), viewGroup, false);
			}
		} else {
			// Clears the shown-user id so this view no longer counts as showing the previous user
			// while the new profile loads.
			nameView.setTag(0);
			Gallery menu = (Gallery) viewGroup.findViewById(menuViewId);
			MenuAdapter adapter = (MenuAdapter) menu.getAdapter();
			adapter.clear();
			loadProfile(viewGroup, userId, createProfilePopulator());
		}
	}

	@Override
	public void populateView(Object o, ViewGroup viewGroup, boolean append) {
		// Anything that is not a UserProfile, including null, is ignored.
		T prof = o instanceof UserProfile? (T)o : null;
		if( prof != null ) {
			createProfilePopulator().populateView(prof, viewGroup, false);
		}
	}

	@Override
	protected ContentViewResolver<?> getViewResolver(HistoryNode nd, long id) {
		ContentViewResolver<?> retval = null;
		// For each section, stale history data of the wrong type is dropped to null so the section
		// reloads. Any menu id other than 4, 5 or 6 returns null.
		if( id == 4 ) {
			if( !(nd.data instanceof UserReviewsResult) ) {
				nd.data = null;
			}
			retval = new UserReviewListResolver(viewId, noReviewsStringId);
		} else if( id == 5 ) {
			boolean clean = true;
			if( nd.data instanceof List<?>) {
				List<?> l = (List<?>)nd.data;
				// For photos, a list is kept only if it is non-empty and its first element is a
				// Photo. For example, an empty list or a list of reviews is dropped.
				clean = l.isEmpty() || !(l.get(0) instanceof Photo);
			}
			if( clean ) {
				nd.data = null;
			}
			retval = new UserPhotosViewResolver(noPhotosStringId);
		} else if( id == 6 ) {
			if( !(nd.data instanceof UserBadges) ) {
				nd.data = null;
			}
			retval = new UserBadgesViewResolver(viewId);
		}
		return retval;
	}

	@Override
	protected ViewGroup resolveSectionView(ViewGroup root, HistoryNode nd,
			ViewFlipper vf, ContentViewResolver<?> r) {
		// Section views are created once per resolver viewId and then found again in the flipper.
		boolean created = vf.findViewById(r.viewId) == null;
		if( created ) {
			// a new section is attached before it is set up, so it finds the profile on its parent
			vf.addView(r.getView(null, vf, Util.app(root)));
		}
		ViewGroup retval = super.resolveSectionView(root, nd, vf, r);
		if( created ) {
			// add touch listener
			retval.setOnTouchListener(this);
		}
		return retval;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final int historySize = event.getHistorySize();
		boolean retval = false;
		// Only move events that carry batched history samples are examined.
		if( event.getAction() == MotionEvent.ACTION_MOVE && historySize != 0 ) {
			final int pointerIndex = event.getPointerCount() - 1;
			float dx;
			float dy;
			try {
				// Compares the last pointer's current position with the first batched sample of
				// pointer 0. Any exception from these lookups ends handling without consuming the
				// event.
				dx = event.getX(pointerIndex) - event.getHistoricalX(0, 0);
				dy = event.getY(pointerIndex) - event.getHistoricalY(0, 0);
			} catch (Exception e) {
				return retval;
			}
			// Needs a mostly vertical drag (|dx/dy| no more than 2) of at least half the view's
			// height. For example, with height 200, dy 120 and dx 60 the ratio is 0.5 and 120 ≥
			// 100, so it triggers; dy 80 would be ignored.
			if( dy != 0f && !(Math.abs(dx/dy) > 2f) && !(Math.abs(dy) < v.getHeight() /2) ) {
				ViewGroup vg = getContentView(v);
				final View info = vg.findViewById(R.id.user_info_block);
				boolean isExpanded = Boolean.TRUE.equals(info.getTag());
				// Dragging down (dy > 0) expands and dragging up collapses; nothing happens if the
				// block is already in that state.
				boolean expand = dy > 0;
				if( expand != isExpanded ) {
					Animation anim = AnimationUtils.loadAnimation(
							Util.app(v), 
							expand? R.anim.v_expand : R.anim.v_collapse);
					// On expand the block is made visible before the animation runs. On collapse
					// it is hidden only when the animation ends, so the collapse stays visible.
					if( expand ) {
						info.setVisibility(View.VISIBLE);							
					} else {
						anim.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}

							@Override
							public void onAnimationRepeat(Animation animation) {}

							@Override
							public void onAnimationEnd(Animation animation) {
								info.setVisibility(View.GONE);
							}
						});
					}
					info.startAnimation(anim);
					// The tag is updated at once, so later move events in the same gesture see the
					// new state and do not restart the animation.
					info.setTag(expand);
					retval = true;
				}
			}
		}
		return retval;
	}

	/**
	 * Fills the profile header and rebuilds the section menu from two parallel resource arrays:
	 * menu ids and menu labels.
	 */
	protected abstract static class AbstractUserProfilePopulator
	<T extends UserProfile> extends ContentViewPopulator<T> {

		private final int menuIdsResId;
		private final int menuLabelsResId;
		private final int defaultMenuIdx;

		protected AbstractUserProfilePopulator(
				int viewId, int menuIdsResId, int menuLabelsResId, int defaultMenuIdx) {
			super(viewId);
			this.menuIdsResId = menuIdsResId;
			this.menuLabelsResId = menuLabelsResId;
			this.defaultMenuIdx = defaultMenuIdx;
		}


		@Override
		public void populateView(T user, ViewGroup view, boolean append) {
			// Caching the profile on the root view lets setupViewInternal reuse it for the same
			// user.
			view.setTag(user);
			YellActivity ctx = Util.app(view);
			ViewSwitcher vs = (ViewSwitcher)view.findViewById(R.id.user_block_avatar);
			// The photo is preferred over the avatar; if the chosen URL is blank a built-in "no
			// user" image is shown instead of loading.
			String url = user.photo == null? user.avatar : user.photo;
			if( Util.isBlank(url) ) {
				ImageView img = (ImageView)vs.getChildAt(1);
				img.setImageResource(R.drawable.nouser);
				vs.setDisplayedChild(1);
			} else {
				vs.setDisplayedChild(0);
				ctx.addImageLoad(url, vs);
			}
			setText(user.name, view, R.id.user_block_name);
			// Records the shown user's id for the same-user check in setupViewInternal.
			view.findViewById(R.id.user_block_name).setTag(user.id);
			setText(user.motto, view, R.id.user_block_motto);
			setText(Util.formatNumberLabel(ctx, user.reviewCount, R.string.reviews_prefix), view, R.id.user_block_review_count);
			setText(Util.formatNumberLabel(ctx, user.checkinCount, R.string.checkins_prefix), view, R.id.user_block_checkin_count);
			AppUser u = ctx.U().getUser();
			// Label and tag follow isFriend. The button is shown when nobody is logged in or the
			// profile belongs to someone else, and hidden on the user's own profile.
			setText(ctx.getString(user.isFriend? R.string.do_unfollow : R.string.do_follow), view, R.id.btn_follow);
			view.findViewById(R.id.btn_follow).setTag(user.isFriend);
			toggle(view, R.id.btn_follow, u == null || u.id != user.id);
			ViewGroup container = (ViewGroup) view.findViewById(R.id.profile_container);
			// Old section views are removed; sections are recreated lazily by resolveSectionView.
			container.removeAllViews();
			ViewGroup vg = (ViewGroup) container.getParent();
			vg.setVisibility(View.VISIBLE);
			Gallery menu = (Gallery) view.findViewById(R.id.profile_menu);
			MenuAdapter adapter = (MenuAdapter) menu.getAdapter();
			// The menu is rebuilt when it is empty or append is false; with append true and
			// entries present, the existing menu stays.
			if( adapter.isEmpty() || !append ) {
				if( !append ) {
					adapter.clear();
				}
				// The entry count comes from the labels array; a missing id reads as 0. The
				// TypedArray must be recycled after use.
				TypedArray ids = ctx.getResources().obtainTypedArray(menuIdsResId);
				String[] labels = ctx.getResources().getStringArray(menuLabelsResId);
				for( int i = 0; i < labels.length; i++ ) {
					UserMenuSection tab = new UserMenuSection();
					tab.id = ids.getInt(i, 0);
					tab.name = labels[i];
					adapter.add(tab);
				}
				ids.recycle();
			}
			menu.setSelection(defaultMenuIdx, true);
		}

	}

	/**
	 * Plain named entry used as a menu item carrying the section id and label.
	 */
	private static class UserMenuSection extends NamedEntity {
	}

	/**
	 * Supplies the populator used both for freshly loaded and for cached profiles.
	 */
	protected abstract ContentViewPopulator<T> createProfilePopulator();

	/**
	 * Must fetch the profile for userId and pass it to the given populator.
	 */
	protected abstract void loadProfile(ViewGroup view, long userId, ContentViewPopulator<T> populator);

}
