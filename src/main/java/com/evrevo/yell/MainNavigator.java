/*
 * Keeps MainActivity's screen stack: a Stack of fragment tags mirrors the fragments added to one
 * container. Each open, replace, pop or root change edits that stack and builds a matching
 * FragmentTransaction. Most transactions end in finishTransaction, which commits only while the
 * activity is active (otherwise it empties the tag stack). It then refreshes the action bar, FAB
 * and drawer lock, tracks the screen, and may take the new screen's state as the search context.
 * When the screen being left is a SearchFragment, SearchFieldAnimator can take over the transition
 * and receives a DelayedCommit that finishes the transaction when run. The search context is saved
 * with a timestamp and dropped on restore after an hour.
 */
package com.evrevo.yell;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.app.ContextHolder;
import com.evrevo.common.app.WeakRefHolder;
import com.evrevo.common.i.Tag;
import com.evrevo.yell.adapter.MenuAdapter;
import com.evrevo.yell.contract.ScreenController;
import com.evrevo.yell.contract.StateHolder;
import com.evrevo.yell.fragment.BaseFragment;
import com.evrevo.yell.fragment.SearchFragment;
import com.evrevo.yell.fragment.SearchResultsFragment;
import com.evrevo.yell.fragment.StartFragment;
import com.evrevo.yell.fragment.add.AddPhotosFragment;
import com.evrevo.yell.fragment.add.AddReviewFragment;
import com.evrevo.yell.fragment.add.CheckinFragment;
import com.evrevo.yell.fragment.company.CompanyFragment;
import com.evrevo.yell.fragment.login.LoginFragment;
import com.evrevo.yell.model.company.CompanyInfo;
import com.evrevo.yell.model.company.CompanyInfoParcelable;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.MainActivityTask;
import com.evrevo.yell.remote.PushHelper;

import java.util.List;
import java.util.Stack;

class MainNavigator extends ContextHolder<MainActivity> implements ScreenController {
	private static final String searchContextKey = MainNavigator.class.getName() + "_search_context";
	private static final String inactiveSinceKey = MainNavigator.class.getName() + "_inactive_since";
	/**
	 * Tags of the stacked fragments, bottom first; the top tag names the current screen, and the
	 * navigation methods push and pop it in step with the FragmentManager.
	 */
	private final Stack<String> backStack = new Stack<String>();
	
	private final SearchFieldAnimator searchBar;
	private ImageView logoView;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private ListView navList;
	private ViewGroup container;
	/**
	 * Last known search arguments: they seed each new SearchFragment and are replaced by a
	 * StateHolder screen's state when such a screen is committed with keepState false.
	 */
	private Bundle searchContext;
	private final AddFabMenu fabBlock;
	/**
	 * Held so that a second request is not started while one runs, and so that it can be
	 * cancelled.
	 */
	private MainActivityTask pushRequest;

	/**
	 * Views are looked up through findViewById, so the activity's layout must already be set
	 * before this navigator is built.
	 */
	MainNavigator(MainActivity activity, Bundle savedInstanceState) {
		super(activity);
		toolbar = (Toolbar) activity.findViewById(R.id.ru_yell_top_action_bar);
		searchBar = new SearchFieldAnimator(this, (ViewGroup) activity.findViewById(R.id.ru_yell_bar_pseudo_search));
		MenuAdapter menuAdapter = new MenuAdapter(activity);
		navList = (ListView) activity.findViewById(R.id.ru_yell_main_nav_drawer);
		navList.setAdapter(menuAdapter);
		navList.setOnItemClickListener(menuAdapter);
		
		drawerLayout = (DrawerLayout) activity.findViewById(R.id.ru_yell_main_drawer_layout);
		container = (ViewGroup) drawerLayout.findViewById(R.id.ru_yell_main_container);
		fabBlock = new AddFabMenu(this, drawerLayout.findViewById(R.id.ru_yell_fab_block));
		if (savedInstanceState != null) {
			searchContext = savedInstanceState.getBundle(searchContextKey);
			// A missing timestamp reads as 0 and keeps the context. For example, saved at T and
			// restored at T + 3,600,000 ms or later, the context is dropped.
			long inactiveSince = savedInstanceState.getLong(inactiveSinceKey);
			// the saved search context expires after an hour of inactivity
			if (inactiveSince > 0 && System.currentTimeMillis() - inactiveSince >= 3600000L) {
				searchContext = null;
			}
		}
	}
	
	/**
	 * Null when the stack is empty or when no fragment carries the top tag.
	 */
	private Fragment findTopFragment(FragmentManager fragmentManager) {
		return backStack.isEmpty() ? null : fragmentManager.findFragmentByTag(backStack.peek());
	}
	
	/**
	 * show picks the fade-in and fade-out animations; otherwise transition 0 asks for no
	 * transition animation.
	 */
	private static FragmentTransaction beginAnimatedTransaction(FragmentManager fragmentManager, boolean show) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (show) {
			transaction.setCustomAnimations(R.anim.ru_yell_fade_in, R.anim.ru_yell_fade_out);
		} else {
			transaction.setTransition(0);
		}
		return transaction;
	}

	/**
	 * Reuses an existing tag. A new fragment gets its class name, the current time and its
	 * toString joined by underscores, so tags of one class differ by time and toString.
	 */
	private String makeFragmentTag(Fragment fragment) {
		return !CommonUtils.isBlank(fragment.getTag())
				? fragment.getTag()
				: fragment.getClass().getName() + "_" + System.currentTimeMillis() + "_" + fragment.toString();
	}

	/**
	 * A SearchFragment is never left underneath. Its tag is replaced on the stack and it goes to
	 * transaction.remove instead of being covered. Any other BaseFragment below is told onCovered.
	 */
	private void pushFragment(FragmentManager fragmentManager, BaseFragment fragment, Fragment oldFragment, boolean updateActionBar) {
		if (oldFragment != null) {
			// Hides the covered screen's menu so only the new top fragment adds options items.
			oldFragment.setMenuVisibility(false);
		}
		boolean isSearch = oldFragment instanceof SearchFragment;
		String tag = makeFragmentTag(fragment);
		if (isSearch) {
			// For example, [Start, Search] becomes [Start, Results] instead of [Start, Search,
			// Results].
			backStack.pop();
		}
		backStack.push(tag);
		// New fragments are added inactive; within this class only commitAndShow sets a fragment
		// active again.
		fragment.setActive(false);
		FragmentTransaction transaction = beginAnimatedTransaction(fragmentManager, true);
		if (isSearch) {
			transaction.remove(oldFragment);
		} else if (oldFragment instanceof BaseFragment) {
			((BaseFragment) oldFragment).onCovered();
		}
		transaction.add(container.getId(), fragment, tag);
		// When the search bar takes the transition, the commit here is skipped, and the
		// DelayedCommit later finishes it without fading the bar.
		if (isSearch && searchBar.handleFragmentTransition(
				(SearchFragment) oldFragment, fragment, new DelayedCommit(this, transaction, fragment))) {
			return;
		}
		// updateActionBar passes through as updateActionBar's animate flag, so false shows or
		// hides the bar at once.
		finishTransaction(transaction, fragmentManager, fragment, false, updateActionBar);
	}
	
	/**
	 * Animates the bar and lets a StateHolder fragment replace the search context.
	 */
	private void commitFragment(FragmentTransaction transaction, FragmentManager fragmentManager, BaseFragment nextFragment) {
		finishTransaction(transaction, fragmentManager, nextFragment, false, true);
	}

	/**
	 * If the activity is inactive, nothing is committed and the tag stack is emptied;
	 * ensureBackStack later rebuilds an empty stack from the FragmentManager. Otherwise pending
	 * transactions run at once, so the new fragment is attached before its title and bar settings
	 * are read. keepState true leaves searchContext as it was.
	 */
	private void finishTransaction(
			FragmentTransaction transaction, FragmentManager fragmentManager, BaseFragment nextFragment, boolean keepState, boolean updateActionBar) {
		if (!context.isActive()) {
			backStack.clear();
		} else {
			transaction.commit();
			fragmentManager.executePendingTransactions();
			if (nextFragment != null) {
				updateActionBar(nextFragment, updateActionBar);
				context.getAnalytics().trackCurrentScreen(nextFragment.getTitle());
				if (!keepState && nextFragment instanceof StateHolder) {
					searchContext = ((StateHolder) nextFragment).getState();
				}
			}
		}
	}
	
	/**
	 * Commits without changing searchContext, then either delivers the tag through bindEvent or
	 * marks the fragment active. A null fragment is only committed.
	 */
	private void commitAndShow(FragmentTransaction transaction, BaseFragment fragment, Tag tag, boolean updateActionBar) {
		finishTransaction(transaction, context.getSupportFragmentManager(), fragment, true, updateActionBar);
		if (fragment != null) {
			if (tag != null) {
				fragment.bindEvent(tag);
			} else {
				fragment.setActive(true);
			}
		}
	}
	
	/**
	 * With two or more tags, the loop hands each fragment above the bottom one to transaction.remove
	 * and ends holding the bottom tag, which is pushed back so the bottom screen stays beneath the
	 * root. For example, [Start, Search, Company] becomes [Start, root]. With one tag, nothing is
	 * handed over and the stack becomes [X, root].
	 */
	private void replaceWithRoot(BaseFragment rootFragment, Fragment oldFragment, FragmentManager fragmentManager) {
		FragmentTransaction transaction = beginAnimatedTransaction(fragmentManager, true);
		String currentTag = null;
		if (backStack.size() > 1) {
			while (!backStack.isEmpty()) {
				// On the first pass oldFragment is the caller's top fragment. Later passes remove
				// the fragment found by the previous pop, so the last popped (bottom) fragment is
				// looked up but not removed.
				transaction.remove(oldFragment);
				currentTag = backStack.pop();
				oldFragment = fragmentManager.findFragmentByTag(currentTag);
			}
			if (currentTag != null) {
				backStack.push(currentTag);
			}
		}
		// After the loop this is the bottom screen left under the root, so its menu is hidden as
		// well.
		if (oldFragment != null) {
			oldFragment.setMenuVisibility(false);
		}
		String tag = makeFragmentTag(rootFragment);
		backStack.push(tag);
		rootFragment.setActive(false);
		transaction.add(container.getId(), rootFragment, tag);
		// Animates the bar and lets a StateHolder root replace the search context.
		commitFragment(transaction, fragmentManager, rootFragment);
	}
	
	/**
	 * The top tag is always popped, so this replaces the current screen. cleanBackStack clears
	 * every tag and uses transaction.replace. Otherwise the old fragment goes to transaction.remove and the
	 * lower tags stay. updateActionBar only picks the fade; finishTransaction always animates the
	 * bar.
	 */
	private void navigateToFragment(BaseFragment fragment, boolean cleanBackStack, boolean updateActionBar) {
		if (fragment != null) {
			FragmentManager fragmentManager = context.getSupportFragmentManager();
			Fragment oldFragment;
			if (backStack.isEmpty()) {
				oldFragment = null;
			} else {
				// The old top tag is removed here; the new tag is pushed in its place below.
				String oldTag = backStack.pop();
				oldFragment = fragmentManager.findFragmentByTag(oldTag);
			}
			if (oldFragment != null) {
				oldFragment.setMenuVisibility(false);
			}
			String tag = makeFragmentTag(fragment);
			if (cleanBackStack) {
				backStack.clear();
			}
			backStack.push(tag);
			fragment.setActive(false);
			FragmentTransaction transaction = beginAnimatedTransaction(fragmentManager, updateActionBar);
			// replace removes every fragment in the container, which is needed when the tags were
			// cleared. Otherwise only the old top is removed and the lower fragments stay
			// attached.
			if (cleanBackStack || oldFragment == null) {
				transaction.replace(container.getId(), fragment, tag);
			} else {
				transaction.add(container.getId(), fragment, tag);
				transaction.remove(oldFragment);
			}
			// As in pushFragment, the search bar may take over the transition and leave the commit
			// to a DelayedCommit.
			if (oldFragment instanceof SearchFragment && searchBar.handleFragmentTransition(
					(SearchFragment) oldFragment, fragment, new DelayedCommit(this, transaction, fragment))) {
				return;
			}
			finishTransaction(transaction, fragmentManager, fragment, false, true);
		}
	}

	/**
	 * Maps the action id to a review, photo or check-in screen; any other id opens nothing. The
	 * company is passed as a parcelable argument, and photo screens also receive canPostStickers.
	 * An optional target fragment (request code 0) is what popFragment later checks to deliver a
	 * result tag.
	 */
	private void openCompanyAction(CompanyInfo companyInfo, int actionId, Fragment targetFragment) {
		boolean isPhoto = actionId == R.id.ru_yell_action_add_photo;
		BaseFragment fragment = actionId == R.id.ru_yell_action_add_review ? new AddReviewFragment()
				: (isPhoto ? new AddPhotosFragment()
				: (actionId == R.id.ru_yell_action_add_checkin ? new CheckinFragment() : null));

		if (fragment != null) {
			Bundle targetInfo = YellViewHelper.putFragmentParcelable(fragment, ExtraKey.COMPANY_INFO, new CompanyInfoParcelable(companyInfo));
			if (isPhoto) {
				targetInfo.putBoolean(AddPhotosFragment.CAN_ADD_STICKER_KEY, companyInfo.canPostStickers);
			}
			if (targetFragment != null) {
				fragment.setTargetFragment(targetFragment, 0);
			}
			openFragment(fragment);
		}
	}

	private void popFragment(Tag tag) {
		String oldTag = backStack.isEmpty() ? null : backStack.pop();
		// With nothing left below, the activity is asked to finish instead of showing an empty
		// container.
		if (backStack.isEmpty()) {
			context.requestFinish();
		} else {
			FragmentManager fragmentManager = context.getSupportFragmentManager();
			Fragment oldFragment = fragmentManager.findFragmentByTag(oldTag);
			BaseFragment currentFragment = findFragment(BaseFragment.class);
			boolean isSearch = oldFragment instanceof SearchFragment;
			boolean isStart = currentFragment instanceof StartFragment;

			// Back to StartFragment from search, the search bar animates back with no deferred
			// commit; from any other screen, StartFragment gets resetSkipRefresh.
			if (isStart) {
				if (isSearch) {
					searchBar.handleFragmentTransition((SearchFragment) oldFragment, currentFragment, null);
				} else {
					((StartFragment) currentFragment).resetSkipRefresh();
				}
			}
			// The tag is delivered only when the screen now on top opened the popped screen as its
			// target fragment; otherwise it is dropped.
			boolean pendingTag = currentFragment != null && currentFragment == oldFragment.getTargetFragment();
			FragmentTransaction transaction = beginAnimatedTransaction(fragmentManager, true);
			transaction.remove(oldFragment);
			// Below a SearchFragment and above any screen other than StartFragment, the search bar
			// may defer the commit; the DelayedCommit then runs commitAndShow with the same
			// pending tag.
			if (isSearch && !isStart && searchBar.handleFragmentTransition((SearchFragment) oldFragment, currentFragment,
					new DelayedCommit(this, transaction, currentFragment, true, pendingTag ? tag : null))) {
				return;
			}
			commitAndShow(transaction, currentFragment, pendingTag ? tag : null, true);
		}
	}

	private void releasePushRequest() {
		// Only a running request is cancelled and dropped; a finished one stays referenced until
		// the next start replaces it.
		if (CommonUtils.isTaskRunning(pushRequest)) {
			pushRequest.cancel();
			pushRequest = null;
		}
	}
	
	<T> T findFragment(Class<T> clazz) {
		// Returns the top fragment only when it is an instance of clazz, else null, so callers use
		// this to test the current screen's type.
		Fragment fragment = findTopFragment(context.getSupportFragmentManager());
		return fragment != null && clazz.isInstance(fragment) ? clazz.cast(fragment) : null;
	}
	
	@Override
	public void resetSearchContext() {
		searchContext = null;
	}
	
	/**
	 * Without a MenuAdapter nothing changes; otherwise the badge is set and StartFragment, if on
	 * top, rebuilds its options menu.
	 */
	@Override
	public void setMenuBadge(int badgeCount) {
		MenuAdapter menuAdapter = (MenuAdapter) YellViewHelper.getUnwrappedAdapter(navList);
		if (menuAdapter != null) {
			menuAdapter.setBadgeCount(badgeCount);
			StartFragment startFragment = findFragment(StartFragment.class);
			if (startFragment != null) {
				startFragment.refreshOptionsMenu();
			}
		}
	}
	
	/**
	 * A non-zero request code makes the current top screen the login's target and passes
	 * targetInfo under TARGET_INFO_KEY. Code 0 opens login with no target and ignores targetInfo.
	 */
	@Override
	public void openLogin(int requestCode, Bundle targetInfo) {
		LoginFragment loginFragment = new LoginFragment();
		if (requestCode != 0) {
			Fragment topFragment = findTopFragment(context.getSupportFragmentManager());
			if (topFragment != null) {
				loginFragment.setTargetFragment(topFragment, requestCode);
				if (targetInfo != null) {
					Bundle arguments = new Bundle();
					arguments.putBundle(LoginFragment.TARGET_INFO_KEY, targetInfo);
					loginFragment.setArguments(arguments);
				}
			}
		}
		openFragment(loginFragment);
	}
	
	/**
	 * The save time is stored so the constructor can drop the context an hour later. When
	 * isBundleEmpty is true, both keys are removed so a stale context is not restored.
	 */
	void saveSearchState(Bundle outState) {
		if (CommonUtils.isBundleEmpty(searchContext)) {
			outState.remove(searchContextKey);
			outState.remove(inactiveSinceKey);
		} else {
			outState.putLong(inactiveSinceKey, System.currentTimeMillis());
			outState.putBundle(searchContextKey, searchContext);
		}
	}
	
	@Override
	public void closeWithResult(Tag tag) {
		popFragment(tag);
	}
	
	/**
	 * Null is ignored, and the pushed screen always fades the action bar in or out.
	 */
	@Override
	public void openFragment(BaseFragment fragment) {
		if (fragment != null) {
			FragmentManager fragmentManager = context.getSupportFragmentManager();
			pushFragment(fragmentManager, fragment, findTopFragment(fragmentManager), true);
		}
	}

	@Override
	public void replaceTopFragment(BaseFragment fragment, boolean clearStack) {
		if (fragment != null) {
			navigateToFragment(fragment, clearStack, true);
		}
	}
	
	/**
	 * Acts only while the given SearchFragment is still on top, so a call from a search screen
	 * already replaced does nothing. A copy of args becomes the search context, and the results
	 * screen takes the place of every screen above the bottom one.
	 */
	@Override
	public void showResults(SearchFragment oldFragment, Bundle args) {
		FragmentManager fragmentManager = context.getSupportFragmentManager();
		if (oldFragment == findTopFragment(fragmentManager)) {
			searchContext = new Bundle(args);
			SearchResultsFragment resultsFragment = new SearchResultsFragment();
			resultsFragment.setArguments(args);
			searchBar.handleFragmentTransition(oldFragment, resultsFragment, null);
			replaceWithRoot(resultsFragment, oldFragment, fragmentManager);
		}
	}
	
	/**
	 * fromCompanyFragment makes the current top screen the target of the action screen that opens.
	 */
	@Override
	public void applyCompanyAction(CompanyInfo companyResult, int action, boolean fromCompanyFragment) {
		openCompanyAction(companyResult, action, fromCompanyFragment ? findTopFragment(context.getSupportFragmentManager()) : null);
	}

	/**
	 * On StartFragment only the search bar animates and no fragment changes. Elsewhere a
	 * SearchFragment replaces the top when replaceTop is true, or is pushed otherwise.
	 */
	@Override
	public void openSearch(boolean replaceTop) {
		Fragment fragment = findTopFragment(context.getSupportFragmentManager());
		if (fragment instanceof StartFragment) {
			searchBar.animateToTop((StartFragment) fragment);
		} else {
			openSearchFragment(replaceTop, true);
		}
	}
	
	/**
	 * A zero animId uses the plain fade and never calls listener; a non-zero one runs that
	 * animation with the listener.
	 */
	void animateToolbar(boolean show, int animId, Runnable listener) {
		if (show) {
			if (animId != 0) {
				YellViewHelper.animateViews(toolbar, animId, listener);
			} else {
				YellViewHelper.fadeIn(toolbar);
			}
		} else if (animId != 0) {
			YellViewHelper.fadeOutViews(toolbar, animId, listener);
		} else {
			YellViewHelper.fadeOut(toolbar);
		}
	}

	/**
	 * The first check that applies consumes the press: the drawer, an expanded FAB menu, then a
	 * screen whose handleBackPressed is true. Only after these is the stack popped.
	 */
	void handleNavigationUp(boolean fallbackToStart, boolean fallbackToCompanyOnUp) {
		if (drawerLayout.isDrawerOpen(navList)) {
			toggleDrawer(true);
			return;
		}
		if (fabBlock.collapseIfExpanded()) {
			return;
		}
		BaseFragment fragment = findFragment(BaseFragment.class);
		if (fragment != null && fragment.handleBackPressed()) {
			return;
		}
		// With one screen left, a CompanyFragment under fallbackToCompanyOnUp is replaced by a
		// fresh StartFragment on a cleared stack. StartFragment under fallbackToStart is left as
		// is. Any other case pops the last tag, which finishes the activity.
		if (backStack.size() == 1) {
			if (fallbackToCompanyOnUp && fragment instanceof CompanyFragment) {
				toggleDrawer(true);
				replaceTopFragment(new StartFragment(), true);
				return;
			}
			if (fallbackToStart && fragment instanceof StartFragment) {
				return;
			}
		}
		popFragment(null);
	}
	
	@Override
	public int getMenuBadge() {
		// Zero when the list has no MenuAdapter.
		MenuAdapter menuAdapter = (MenuAdapter) YellViewHelper.getUnwrappedAdapter(navList);
		return menuAdapter != null ? menuAdapter.getBadgeCount() : 0;
	}
	
	@Override
	public void openAsRoot(BaseFragment rootFragment) {
		// An open drawer is closed even when rootFragment is null.
		toggleDrawer(true);
		if (rootFragment != null) {
			FragmentManager fragmentManager = context.getSupportFragmentManager();
			replaceWithRoot(rootFragment, findTopFragment(fragmentManager), fragmentManager);
		}
	}

	/**
	 * Shows the back icon whenever more than one tag is stacked. A bottom CompanyFragment opened
	 * from home gets the home icon. Anything else gets the logo, which also suppresses the search
	 * field. Also refreshes the FAB button and sets the drawer lock from hasNavigationDrawer.
	 */
	void updateActionBar(BaseFragment fragment, boolean animate) {
		// Restores the menu hidden when this fragment was covered or replaced.
		fragment.setMenuVisibility(true);
		ActionBar actionBar = context.getSupportActionBar();
		if (actionBar != null) {
			if (fragment.canNavigateBack()) {
				boolean isSearch = fragment.hasSearchField();
				boolean showLogo;
				if (backStack.size() > 1) {
					actionBar.setHomeAsUpIndicator(R.drawable.ru_yell_ic_nav_back);
					showLogo = false;
				} else if (fragment instanceof CompanyFragment && ((CompanyFragment) fragment).isIntentMode()) {
					actionBar.setHomeAsUpIndicator(R.drawable.ru_yell_ic_bar_home);
					showLogo = false;
				} else {
					actionBar.setHomeAsUpIndicator(R.drawable.ru_yell_logo_icon_white);
					showLogo = true;
					isSearch = false;
				}
				if (isSearch) {
					searchBar.attachSearchField(actionBar);
				} else if (showLogo) {
					actionBar.setDisplayShowTitleEnabled(false);
					actionBar.setDisplayShowCustomEnabled(true);
					if (logoView == null) {
						logoView = new ImageView(context);
						logoView.setImageResource(R.drawable.ru_yell_logo_name_white);
					}
					actionBar.setCustomView(logoView);
				} else {
					actionBar.setDisplayShowCustomEnabled(false);
					actionBar.setDisplayShowTitleEnabled(true);
					actionBar.setTitle(fragment.getTitleText(context));
				}
				// With animate the toolbar fades only if its visibility must change; otherwise the
				// bar is shown or hidden at once.
				if (animate) {
					if (!CommonUtils.isVisible(toolbar)) {
						YellViewHelper.fadeIn(toolbar);
					}
				} else {
					actionBar.show();
				}
				actionBar.invalidateOptionsMenu();
			} else {
				if (animate) {
					if (CommonUtils.isVisible(toolbar)) {
						YellViewHelper.fadeOut(toolbar);
					}
				} else {
					actionBar.hide();
				}
			}
		}
		refreshAddButton(fragment);
		YellViewHelper.setDrawerUnlocked(drawerLayout, fragment.hasNavigationDrawer());		
	}
	
	@Override
	public void onCategoriesUpdated() {
		MenuAdapter menuAdapter = (MenuAdapter) YellViewHelper.getUnwrappedAdapter(navList);
		if (menuAdapter != null) {
			menuAdapter.refresh();
		}
	}
	
	/**
	 * cancel stops a running request and clears the badge before a new one starts. Without cancel,
	 * a running request makes this call a no-op. PushHelper adds the device token to each request.
	 */
	void startPushRequest(boolean cancel) {
		if (cancel) {
			releasePushRequest();
			setMenuBadge(0);
		} else if (CommonUtils.isTaskRunning(pushRequest)) {
			return;
		}
		ApiRequest request = new ApiRequest(ApiMethod.PUSH_NEW);
		PushHelper.addDeviceToken(request, context);
		pushRequest = (MainActivityTask) new MainActivityTask(context, request).execute();
	}
	
	/**
	 * Nothing happens if search is already on top. An empty search context is first filled from a
	 * StateHolder top screen, and the SearchFragment gets a copy, so changes to its arguments'
	 * keys do not reach searchContext. skipRefresh replaces the top screen; otherwise search is
	 * pushed, with animated deciding whether the bar fades.
	 */
	void openSearchFragment(boolean skipRefresh, boolean animated) {
		FragmentManager fragmentManager = context.getSupportFragmentManager();
		Fragment fragment = findTopFragment(fragmentManager);
		if (!(fragment instanceof SearchFragment)) {
			if (CommonUtils.isBundleEmpty(searchContext) && fragment instanceof StateHolder) {
				searchContext = ((StateHolder) fragment).getState();
			}
			
			SearchFragment searchFragment = new SearchFragment();
			searchFragment.setArguments(searchContext == null ? new Bundle() : new Bundle(searchContext));
			if (skipRefresh) {
				replaceTopFragment(searchFragment, false);
			} else {
				pushFragment(fragmentManager, searchFragment, fragment, animated);
			}
		}
	}
	
	@Override
	public void refreshAddButton(BaseFragment fragment) {
		fabBlock.refreshAddButton(fragment.showsAddButton());
	}
	
	void toggleDrawer(boolean forceClose) {
		// A drawer locked closed is left alone. forceClose only ever closes: toggleDrawer(true) on
		// a closed drawer does nothing.
		if (YellViewHelper.isDrawerLockedClosed(drawerLayout, navList)) {
			return;
		}
		if (drawerLayout.isDrawerOpen(navList)) {
			drawerLayout.closeDrawer(navList);
		} else if (!forceClose) {
			drawerLayout.openDrawer(navList);
		}
	}

	@Override
	public void hideSearchCard() {
		searchBar.hideContainer();
	}
	
	/**
	 * Rebuilds an empty tag stack from the FragmentManager's BaseFragments in list order; null
	 * entries fail instanceof and are skipped. If the stack is still empty, StartFragment becomes
	 * the only screen without a fade and false is returned; true means existing screens were kept.
	 */
	boolean ensureBackStack() {
		List<Fragment> fragments = context.getSupportFragmentManager().getFragments();
		if (!CommonUtils.isEmptyCollection(fragments) && backStack.isEmpty()) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof BaseFragment) {
					backStack.push(fragment.getTag());
				}
			}
		}
		if (backStack.isEmpty()) {
			navigateToFragment(new StartFragment(), true, false);
			return false;
		} else {
			return true;
		}
	}
	
	void notifyNavChanged() {
		MenuAdapter menuAdapter = (MenuAdapter) YellViewHelper.getUnwrappedAdapter(navList);
		if (menuAdapter != null) {
			menuAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Dropping the cached logo makes updateActionBar build a new one. A running push request is
	 * also cancelled.
	 */
	void resetState() {
		logoView = null;
		searchBar.resetSearchField();
		releasePushRequest();
	}

	/**
	 * Finishes a transaction the search bar deferred, on the navigator taken from WeakRefHolder.
	 * With commitWithReset it calls commitAndShow, keeping the search context and passing tag.
	 * Otherwise finishTransaction runs without fading the bar and may replace the search context.
	 */
	private static class DelayedCommit extends WeakRefHolder<MainNavigator> implements Runnable {
		private final FragmentTransaction transaction;
		private final BaseFragment fragment;
		private final boolean commitWithReset;
		private final Tag tag;
		private DelayedCommit(MainNavigator outerRef, FragmentTransaction transaction, BaseFragment fragment) {
			this(outerRef, transaction, fragment, false, null);
		}
		private DelayedCommit(MainNavigator outerRef, FragmentTransaction transaction, BaseFragment fragment, boolean commitWithReset, Tag tag) {
			super(outerRef);
			this.transaction = transaction;
			this.fragment = fragment;
			this.commitWithReset = commitWithReset;
			this.tag = tag;
		}
		@Override
		public void run() {
			// When getReferent gives null the commit is skipped; clear() is called in either case.
			MainNavigator navigator = getReferent();
			if (navigator != null) {
				if (commitWithReset) {
					navigator.commitAndShow(transaction, fragment, tag, false);
				} else {
					navigator.finishTransaction(transaction, ((MainActivity) navigator.context).getSupportFragmentManager(),
							fragment, false, false);
				}
			}
			clear();
		}
	}

}
