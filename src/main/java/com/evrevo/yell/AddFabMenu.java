/*
 * Drives a floating add button that opens into three action buttons with labels over a dimming
 * overlay, and routes their taps to the navigator. Two flags shape every change: transitioning is
 * set when an expand or collapse animation starts, and it is settled together with expanded either
 * by FabStateTask when that runs or at once when a tap arrives mid-animation. onClick is the
 * single listener for the overlay, the add button, the three buttons and their labels. toggleMenu
 * only collapses; the expand path lives inside onClick. The host uses refreshAddButton and
 * collapseIfExpanded to hide the button or close the menu from outside.
 */
package com.evrevo.yell;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.model.company.CompanyBase;

import java.util.concurrent.atomic.AtomicBoolean;

class AddFabMenu extends WeakRefHolder<MainNavigator> implements View.OnClickListener {

    /**
     * Puts a resting icon on the add button when its rotation ends. expanded names the state being
     * left: leaving the expanded state ends on the plain add icon, and leaving the collapsed state
     * ends on the rotated one.
     */
    private static class FabIconListener
            extends WeakRefHolder<ImageView>
            implements Animation.AnimationListener {

        private final int iconResId;

        private FabIconListener(ImageView view, boolean expanded) {
            super(view);
            iconResId = expanded
                    ? R.drawable.ru_yell_ic_fab_add
                    : R.drawable.ru_yell_ic_fab_add_rotated;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // If the button is still reachable, its animation is cleared before the image is
            // swapped, so the static drawable replaces the last animated frame. The holder is
            // cleared after this single use.
            final ImageView iconView = getReferent();
            if (iconView != null) {
                iconView.clearAnimation();
                iconView.setImageResource(iconResId);
            }
            clear();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Settles both flags to the target state. It is handed to YellViewHelper with the button
     * animations. Until it runs, or until a tap snaps the state, transitioning stays true and
     * expanded keeps its old value.
     */
    private static class FabStateTask extends WeakRefHolder<AddFabMenu> implements Runnable {

        private final boolean expanded;

        private FabStateTask(AddFabMenu menu, boolean expanded) {
            super(menu);
            this.expanded = expanded;
        }

        @Override
        public void run() {
            final AddFabMenu menu = getReferent();
            if (menu != null) {
                menu.transitioning.set(false);
                menu.expanded.set(expanded);
            }
            clear();
        }
    }

    /**
     * expanded stays true for the whole collapse animation and false for the whole expand
     * animation, which is how onClick tells the two transitions apart.
     */
    private final AtomicBoolean transitioning = new AtomicBoolean(false);
    private final AtomicBoolean expanded = new AtomicBoolean(false);

    private View overlay;
    private FloatingActionButton addButton;
    private FloatingActionButton
            reviewButton, checkinButton, photoButton;
    private View reviewLabel, checkinLabel, photoLabel;

    /**
     * Every view starts hidden, the add button included, so nothing shows until
     * refreshAddButton(true). Each view gets this class as its click listener, and the four
     * buttons get their tint selectors.
     */
    AddFabMenu(MainNavigator navigator, View fabContainer) {
        super(navigator);

        final Context ctx = fabContainer.getContext();

        overlay = fabContainer.findViewById(R.id.ru_yell_main_add_overlay);
        overlay.setOnClickListener(this);
        CommonUtils.setVisible(overlay, false);

        addButton = (FloatingActionButton) fabContainer.findViewById(R.id.ru_yell_main_add_button);
        addButton.setOnClickListener(this);
        addButton.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.ru_yell_red_selector));
        CommonUtils.setVisible(addButton, false);

        reviewButton = (FloatingActionButton) fabContainer.findViewById(R.id.ru_yell_action_add_review);
        reviewButton.setOnClickListener(this);
        reviewButton.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.ru_yell_fab_magenta_selector));
        CommonUtils.setVisible(reviewButton, false);
        reviewLabel = fabContainer.findViewById(R.id.ru_yell_fab_review_label);
        reviewLabel.setOnClickListener(this);
        CommonUtils.setVisible(reviewLabel, false);

        checkinButton = (FloatingActionButton) fabContainer.findViewById(R.id.ru_yell_action_add_checkin);
        checkinButton.setOnClickListener(this);
        checkinButton.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.ru_yell_fab_blue_selector));
        CommonUtils.setVisible(checkinButton, false);
        checkinLabel = fabContainer.findViewById(R.id.ru_yell_fab_checkin_label);
        checkinLabel.setOnClickListener(this);
        CommonUtils.setVisible(checkinLabel, false);

        photoButton = (FloatingActionButton) fabContainer.findViewById(R.id.ru_yell_action_add_photo);
        photoButton.setOnClickListener(this);
        photoButton.setBackgroundTintList(ContextCompat.getColorStateList(ctx, R.color.ru_yell_fab_green_selector));
        CommonUtils.setVisible(photoButton, false);
        photoLabel = fabContainer.findViewById(R.id.ru_yell_fab_photo_label);
        photoLabel.setOnClickListener(this);
        CommonUtils.setVisible(photoLabel, false);
    }

    private void setViewsVisible(boolean visible, View... views) {
        for (View view : views) {
            CommonUtils.setVisible(view, visible);
        }
    }

    private void clearAnimations(View... views) {
        for (View view : views) {
            view.clearAnimation();
        }
    }

    /**
     * expanded is the state being left: true loads the back rotation used when collapsing, and
     * false loads the forward rotation used when expanding.
     */
    private void animateAddButton(boolean expanded) {
        final Animation anim = AnimationUtils.loadAnimation(
                addButton.getContext(),
                expanded ? R.anim.ru_yell_fab_rotate_back : R.anim.ru_yell_fab_rotate_forward);
        anim.setAnimationListener(new FabIconListener(addButton, expanded));
        addButton.startAnimation(anim);
    }

    /**
     * Closes the menu. A call made while any animation runs skips straight to the collapsed end
     * state, whatever the direction of that animation, instead of starting another one.
     */
    private void toggleMenu() {
        if (transitioning.get()) {
            clearAnimations(
                    addButton, overlay,
                    reviewLabel, checkinLabel, photoLabel,
                    reviewButton, checkinButton, photoButton
            );
            addButton.setImageResource(R.drawable.ru_yell_ic_fab_add);
            setViewsVisible(
                    false,
                    overlay,
                    reviewLabel, checkinLabel, photoLabel,
                    reviewButton, checkinButton, photoButton
            );
            transitioning.set(false);
            expanded.set(false);
        } else {
            // Animated path: the overlay and labels fade out while the buttons scale down. Only
            // the buttons' call carries the FabStateTask, so the flags settle with them.
            transitioning.set(true);

            animateAddButton(true);

            YellViewHelper.fadeOutViews(overlay, R.anim.ru_yell_fade_out_short, reviewLabel, checkinLabel, photoLabel);
            YellViewHelper.fadeOutViews(
                    reviewButton,
                    R.anim.ru_yell_fab_scale_down,
                    new FabStateTask(this, false),
                    checkinButton, photoButton
            );
        }
    }

    /**
     * Closes an open menu first, then shows or hides the add button. Showing always cancels any
     * running animation and resets the plain icon, but it scales up only when the button was
     * hidden. Hiding animates only when the button was visible, so repeated calls with the same
     * value start no animation.
     */
    void refreshAddButton(boolean visible) {
        if (expanded.get()) {
            toggleMenu();
        }

        final boolean isVisible = CommonUtils.isVisible(addButton);

        if (visible) {
            addButton.clearAnimation();
            addButton.setImageResource(R.drawable.ru_yell_ic_fab_add);
            if (!isVisible) {
                YellViewHelper.animateViews(addButton, R.anim.ru_yell_fab_scale_up);
            }
        } else {
            if (isVisible) {
                YellViewHelper.fadeOutViews(addButton, R.anim.ru_yell_fab_scale_down);
            }
        }
    }

    /**
     * Returns true when the menu was open and a collapse was started or snapped, and false
     * otherwise, so the caller can tell whether the event was used.
     */
    boolean collapseIfExpanded() {
        boolean collapsed;

        if (expanded.get()) {
            toggleMenu();
            collapsed = true;
        } else {
            collapsed = false;
        }
        return collapsed;
    }

    @Override
    public void onClick(View v) {
        final MainNavigator navigator = getReferent();
        if (navigator != null) {
            // An overlay tap always goes through toggleMenu. It closes an open menu or cuts a
            // running animation to the collapsed state.
            if (v == overlay) {
                toggleMenu();
            } else if (v == addButton) {
                // During a collapse expanded is still true, so a tap here goes to toggleMenu,
                // which snaps that collapse to its end.
                if (expanded.get()) {
                    toggleMenu();
                } else {
                    // A second tap during the expand animation skips to the fully open state. The
                    // flags are set first, the animations are cleared, every view is shown and the
                    // rotated icon is set directly.
                    if (transitioning.get()) {
                        transitioning.set(false);
                        expanded.set(true);

                        clearAnimations(
                                addButton, overlay,
                                reviewLabel, checkinLabel, photoLabel,
                                reviewButton, checkinButton, photoButton
                        );
                        setViewsVisible(
                                true,
                                reviewButton, checkinButton, photoButton,
                                overlay, reviewLabel, checkinLabel, photoLabel
                        );
                        addButton.setImageResource(R.drawable.ru_yell_ic_fab_add_rotated);
                    } else {
                        // Starts the expand animation. The button scale-up carries
                        // FabStateTask(true), which clears transitioning and sets expanded when it
                        // runs.
                        transitioning.set(true);

                        animateAddButton(false);

                        YellViewHelper.animateViews(reviewButton, R.anim.ru_yell_fab_scale_up,
                                new FabStateTask(this, true), checkinButton, photoButton);
                        YellViewHelper.animateViews(overlay, R.anim.ru_yell_fade_in_short,
                                reviewLabel, checkinLabel, photoLabel);
                    }
                }
            } else {
                // Labels act as their buttons
                int actionId = v.getId();
                if (v == reviewLabel) {
                    actionId = R.id.ru_yell_action_add_review;
                } else if (v == checkinLabel) {
                    actionId = R.id.ru_yell_action_add_checkin;
                } else if (v == photoLabel) {
                    actionId = R.id.ru_yell_action_add_photo;
                }

                // Only the three action ids pass; any other view is ignored. When a
                // CompanyFragment is found, the action applies to its company, and nothing happens
                // if it has none. Otherwise a fragment is created from the id and opened.
                if (actionId == R.id.ru_yell_action_add_review
                        || actionId == R.id.ru_yell_action_add_checkin
                        || actionId == R.id.ru_yell_action_add_photo) {
                    final CompanyFragment companyFragment = navigator.findFragment(CompanyFragment.class);
                    if (companyFragment != null) {
                        final CompanyBase company = companyFragment.getCompanyBase();
                        if (company != null) {
                            navigator.applyCompanyAction(company, actionId, true);
                        }
                    } else {
                        navigator.openFragment(YellViewHelper.createFragmentWithId(actionId));
                    }
                }
            }
        }
    }
}
