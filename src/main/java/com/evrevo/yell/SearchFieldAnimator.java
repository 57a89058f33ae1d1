/*
 * Animates a search card between its place on the page and the search field that is the action
 * bar's custom view, in both directions. There are two kinds of motion. buildAnimationSet builds a
 * scale-and-translate morph, used when opening over a back-navigable fragment and when the bar
 * field is tapped. buildTranslateAnimation builds a vertical slide, used for StartFragment. Each
 * animation carries a listener that, on its end, either finishes the opening or calls
 * navigator.openSearchFragment(false, false). The inflated field is cached in searchField and
 * attached again whenever the bar shows a different custom view.
 */
package com.evrevo.yell;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.yell.fragment.BaseFragment;
import com.evrevo.yell.fragment.SearchFragment;
import com.evrevo.yell.fragment.StartFragment;

class SearchFieldAnimator extends WeakRefHolder<MainNavigator> implements View.OnClickListener {

    /**
     * Shared end handling for both kinds of animation. If the animator or its navigator is gone,
     * the end is ignored; the holder is cleared either way.
     */
    private abstract static class SearchAnimationListener
            extends WeakRefHolder<SearchFieldAnimator>
            implements Animation.AnimationListener {

        private final boolean runCallback;
        private final boolean visible;

        protected SearchAnimationListener(
                SearchFieldAnimator animator,
                boolean runCallback,
                boolean visible) {
            super(animator);
            this.runCallback = runCallback;
            this.visible = visible;
        }

        protected abstract void onAnimationDone(SearchFieldAnimator animator, MainNavigator navigator);

        @Override
        public final void onAnimationStart(Animation animation) {

        }

        /**
         * When runCallback is false, the navigator's openSearchFragment(visible, false) runs instead
         * of the subclass hook. Both subclasses pass visible as false and runCallback equal to
         * expand.
         */
        @Override
        public final void onAnimationEnd(Animation animation) {
            final SearchFieldAnimator animator = getReferent();
            final MainNavigator navigator = (animator != null) ? animator.getReferent() : null;

            if (navigator != null) {
                if (runCallback) {
                    onAnimationDone(animator, navigator);
                } else {
                    navigator.openSearchFragment(visible, false);
                }
            }

            clear();
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Finishes an opening morph. The bar field is shown before the card is hidden, so the field is
     * already in place when the card disappears. The caller's action then runs, if one was given.
     */
    private static class SearchOpenListener extends SearchAnimationListener {

        private final Runnable endAction;

        private SearchOpenListener(SearchFieldAnimator animator, boolean runCallback,
                                   Runnable endAction) {
            super(animator, runCallback, false);
            this.endAction = endAction;
        }

        @Override
        protected void onAnimationDone(SearchFieldAnimator animator, MainNavigator navigator) {
            animator.setSearchFieldVisible(true);

            animator.hideContainer();

            if (endAction != null) {
                endAction.run();
            }
        }
    }

    /**
     * Finishes the opening slide for StartFragment: the fragment's skip-refresh state is reset and
     * the card is hidden.
     */
    private static class SearchCloseListener extends SearchAnimationListener {

        private SearchCloseListener(SearchFieldAnimator animator, boolean runCallback) {
            super(animator, runCallback, false);
        }

        @Override
        protected void onAnimationDone(SearchFieldAnimator animator, MainNavigator navigator) {
            final StartFragment startFragment = navigator.findFragment(StartFragment.class);
            if (startFragment != null) {
                startFragment.resetSkipRefresh();
            }

            animator.hideContainer();
        }
    }

    /**
     * Deferred start of the opening morph, used when the bar was hidden. It looks up the action
     * bar again when it runs, and does nothing if the animator or the bar is gone.
     */
    private static class SearchShowTask extends WeakRefHolder<SearchFieldAnimator>
            implements Runnable {

        private final Runnable onComplete;

        private SearchShowTask(SearchFieldAnimator animator, Runnable onComplete) {
            super(animator);
            this.onComplete = onComplete;
        }

        @Override
        public void run() {
            final SearchFieldAnimator animator = getReferent();
            if (animator != null) {
                final ActionBar actionBar = animator.findActionBar(animator.container);
                if (actionBar != null) {
                    animator.startExpandAnimation(actionBar, onComplete);
                }
            }
            clear();
        }
    }

    /**
     * The card's layout params must be RelativeLayout params, since both builders cast them to
     * read its margins.
     */
    private final ViewGroup container;
    /**
     * The card's first child, which must be a TextView or the constructor fails on the cast.
     */
    private final TextView hintView;
    /**
     * Action bar height minus 16 dp, the target height of the morph; divided by containerHeight it
     * gives the vertical scale. Example: a 56 px bar at density 1 gives 40, and a 50 px card gives
     * 40 / 50 = 0.8.
     */
    private final int containerWidth;
    private final float containerHeight;
    /**
     * Inflated once by attachSearchField and kept until resetSearchField.
     */
    private TextView searchField;

    SearchFieldAnimator(MainNavigator navigator, ViewGroup container) {
        super(navigator);

        this.container = container;
        hintView = (TextView) container.getChildAt(0);
        // The card starts hidden and is shown only when an animation begins.
        hideContainer();

        final Context context = container.getContext();
        containerWidth = CommonUtils.getActionBarHeight(context)
                - CommonUtils.roundDipToPixels(context, 16);
        containerHeight = CommonUtils.getDimensionPixelSize(context, R.dimen.ru_yell_search_cardview_height)
                - (isPreLollipop() ? CommonUtils.getDimensionPixelSize(context,
                R.dimen.ru_yell_search_cardview_margin_vertical) * 2 : 0);
    }

    private ActionBar findActionBar(View view) {
        final MainActivity activity = YellViewHelper.getMainActivity(view);
        return (activity != null) ? activity.getSupportActionBar() : null;
    }

    // Morphs the search card into the action bar search field (expand) or back
    private Animation buildAnimationSet(ActionBar actionBar,
                                        boolean expand, Runnable endAction) {
        // Without a themed context nothing can be inflated or measured, so null is returned.
        final Context context = (actionBar != null) ? actionBar.getThemedContext() : null;
        if (context == null) {
            return null;
        }

        // Reattaches when no field exists or it differs from actionBar.getCustomView(). The new field stays
        // hidden until the morph ends.
        if (searchField == null || searchField != actionBar.getCustomView()) {
            attachSearchField(actionBar);
            setSearchFieldVisible(false);
        }
        if (searchField == null) {
            return null;
        }

        final RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) container.getLayoutParams();
        // hTween is the card width: the screen width less its side margins. sx maps that width to
        // the field's measured width, and sy maps the card height to the bar height. Example: a
        // 1080 px screen with margins of 24 gives 1032. A 1080 px field gives sx of about 1.047,
        // so deltaX is round(-24 * 1.047) = -25. A topMargin of 100 with sy 0.8 gives deltaY -80.
        final float hTween = CommonUtils.getScreenWidth(context) - layoutParams.leftMargin
                - layoutParams.rightMargin,
                sx, sy;
        int deltaX, deltaY;
        sx = searchField.getMeasuredWidth() / hTween;
        sy = containerWidth / containerHeight;
        deltaX = Math.round(-layoutParams.leftMargin * sx);
        deltaY = Math.round(-layoutParams.topMargin * sy);
        if (isPreLollipop()) {
            deltaY -= Math.round(CommonUtils.getDimensionPixelSize(context,
                    R.dimen.ru_yell_search_cardview_elevation
            ) * sy);
        }

        // The scale pivots on the card's centre and runs together with the translate. Opening goes
        // from identity to (sx, sy, deltaX, deltaY); closing runs the same values backwards.
        final AnimationSet animSet = new AnimationSet(true);
        animSet.addAnimation(new ScaleAnimation(expand ? 1.0f : sx, expand ? sx : 1.0f,
                expand ? 1.0f : sy, expand ? sy : 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f));
        animSet.addAnimation(new TranslateAnimation(
                expand ? 0 : deltaX, expand ? deltaX : 0,
                expand ? 0 : deltaY, expand ? deltaY : 0
        ));
        animSet.setDuration(200L);
        animSet.setInterpolator(context, android.R.anim.linear_interpolator);
        animSet.setAnimationListener(new SearchOpenListener(this, expand, endAction));

        return animSet;
    }

    private Animation buildTranslateAnimation(StartFragment startFragment, boolean expand) {
        final RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) container.getLayoutParams();
        TranslateAnimation translateAnimation = null;
        // pauseAndGetCount supplies the card's starting top margin. When it is null no slide is
        // built, and both callers then do nothing.
        final Integer initialMargin = startFragment.pauseAndGetCount();
        if (initialMargin != null) {
            // Example: a starting margin of 300 and a current topMargin of 100 give 200. Opening
            // slides the card 200 px down from its laid-out spot; closing starts 200 px down and
            // ends on that spot.
            final int marginDiff = initialMargin - layoutParams.topMargin;
            translateAnimation = new TranslateAnimation(0, 0,
                    expand ? 0 : marginDiff, expand ? marginDiff : 0);
            translateAnimation.setDuration(200L);
            translateAnimation.setInterpolator(
                    container.getContext(), android.R.anim.linear_interpolator);
            translateAnimation.setAnimationListener(new SearchCloseListener(this, expand));
        }
        return translateAnimation;
    }

    private void startExpandAnimation(ActionBar actionBar, Runnable endAction) {
        final Animation animSet = buildAnimationSet(actionBar, true, endAction);
        // Any running animation on the card is cleared first, so the new one starts from identity.
        container.clearAnimation();
        container.startAnimation(animSet);
    }

    private void setSearchFieldVisible(boolean visible) {
        if (searchField != null) {
            // INVISIBLE rather than GONE keeps the field in layout, so its measured width stays
            // usable for sx while it is hidden.
            searchField.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Returns without changes when actionBar.getThemedContext() yields null. The field is inflated once and
     * reused until resetSearchField. Its padding and magnifier are scaled by the same height
     * ratio, so a 48 px icon at 0.833 becomes 40 px.
     */
    void attachSearchField(ActionBar actionBar) {
        final Context context = actionBar.getThemedContext();

        if (context == null) {
            return;
        }

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        if (searchField == null) {
            // This is the same ratio as sy in buildAnimationSet. Example: a 10 dp padding at
            // density 1 with ratio 0.8 becomes 8 px.
            final float sf = containerWidth / containerHeight;
            searchField = (TextView) CommonUtils.inflateLayout(
                    context, R.layout.ru_yell_bar_search_field);
            searchField.setOnClickListener(this);
            searchField.setMinimumWidth(CommonUtils.getScreenWidth(context));
            searchField.setMinimumHeight(containerWidth);
            searchField.setPadding(Math.round(CommonUtils.roundDipToPixels(context, 10) * sf),
                    0, 0, 0);

            BitmapDrawable magnifierDrawable = (BitmapDrawable) ContextCompat.getDrawable(context,
                    R.drawable.ru_yell_ic_search_magnifier);
            magnifierDrawable = new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(magnifierDrawable.getBitmap(),
                            Math.round(magnifierDrawable.getIntrinsicWidth() * sf),
                            Math.round(magnifierDrawable.getIntrinsicHeight() * sf), true));
            searchField.setCompoundDrawablesWithIntrinsicBounds(magnifierDrawable,
                    null, null, null);
        }

        actionBar.setCustomView(searchField);
    }

    /**
     * Slides the card back for StartFragment. runCallback is false, so it ends with
     * openSearchFragment(false, false). Nothing happens without a starting margin.
     */
    void animateToTop(StartFragment startFragment) {
        final MainNavigator navigator = getReferent();
        if (navigator != null) {
            final Animation anim = buildTranslateAnimation(startFragment, false);
            if (anim != null) {
                hintView.setText(R.string.ru_yell_search_field_hint);

                bringContainerToFront();

                // The toolbar is animated together with the card's slide.
                navigator.animateToolbar(false, R.anim.ru_yell_slide_to_top, null);

                container.clearAnimation();
                container.startAnimation(anim);
            }
        }
    }

    /**
     * The card is shown and raised above its siblings so it draws over the page while it moves.
     */
    private void bringContainerToFront() {
        CommonUtils.setVisible(container, true);
        container.getParent().bringChildToFront(container);
    }

    /**
     * Returns true only when an animation was started. StartFragment gets the slide. A fragment
     * that can navigate back and allows an empty state gets the morph into the field, preceded by
     * navigator.animateToolbar when actionBar.isShowing() is false.
     */
    boolean handleFragmentTransition(SearchFragment searchFragment,
                                     BaseFragment selectedFragment,
                                     Runnable animDone) {
        boolean handled = false;
        final MainNavigator navigator = getReferent();

        if (navigator != null) {
            Animation anim;

            if (selectedFragment instanceof StartFragment) {
                anim = buildTranslateAnimation((StartFragment) selectedFragment, true);
                if (anim != null) {
                    hintView.setText(R.string.ru_yell_search_field_hint);

                    bringContainerToFront();

                    searchFragment.hideTextBlock();

                    container.clearAnimation();
                    container.startAnimation(anim);

                    handled = true;
                }
            } else if (selectedFragment.canNavigateBack()
                    && selectedFragment.hasSearchField()) {
                // The hint is cleared so the card morphs into the empty bar field.
                hintView.setText("");

                bringContainerToFront();

                searchFragment.hideTextBlock();

                // Without an action bar no morph can be built, and false is returned.
                final ActionBar actionBar = findActionBar(container);
                if (actionBar == null) {
                    return false;
                }

                // Same reattach rule as in buildAnimationSet. The field is hidden here in every
                // case, so only the end of the morph reveals it.
                if (searchField == null || searchField != actionBar.getCustomView()) {
                    attachSearchField(actionBar);
                }

                setSearchFieldVisible(false);

                // A hidden bar is faded in first. SearchShowTask, handed to animateToolbar, then
                // starts the morph with animDone.
                if (actionBar.isShowing()) {
                    startExpandAnimation(actionBar, animDone);
                } else {
                    navigator.animateToolbar(true, R.anim.ru_yell_fade_in_short,
                            new SearchShowTask(this, animDone));
                }

                handled = true;
            }
        }

        return handled;
    }

    /**
     * The next attachSearchField call inflates a fresh field.
     */
    void resetSearchField() {
        searchField = null;
    }

    void hideContainer() {
        CommonUtils.setVisible(container, false);
    }

    private static boolean isPreLollipop() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * A tap on the bar field runs the morph backwards with no end action, and the listener ends
     * with the navigator's openSearchFragment call. The card is shown with an empty hint and the
     * field is hidden, so during the reverse morph the card takes the field's place.
     */
    @Override
    public void onClick(View v) {
        final MainNavigator navigator = getReferent();
        if (navigator != null) {
            final ActionBar actionBar = findActionBar(v);
            if (actionBar != null) {
                final Animation anim = buildAnimationSet(actionBar, false, null);

				hintView.setText("");

                bringContainerToFront();

                setSearchFieldVisible(false);

                container.clearAnimation();
                container.startAnimation(anim);

                navigator.animateToolbar(false, 0, null);
            }
        }
    }
}
