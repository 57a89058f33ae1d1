/*
 * Drives the feed tab: a horizontal menu of sections built from resource arrays, and a flipper
 * where child 0 is treated as the map, child 2 is shown whenever no user is signed in, and child 1
 * is shown otherwise. getViewResolver maps the selected menu id to a news or friend-list resolver,
 * first deciding whether the history node's cached data can be reused. The map button reuses
 * companies already held in the node or, if there are none, starts a check-in load whose populator
 * re-enables the button. The login button and its dialog lead to onHasUser, which refills the menu
 * that setupViewInternal empties for signed-out users.
 */
package com.evrevo.yell.view.feed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.map.MapAdapter;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.FeedResult;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.NamedEntity;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.UserProfile;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.ContentViewResolver;
import com.evrevo.yell.view.MenuParentViewResolver;
import com.evrevo.yell.view.NewsViewResolver;

import java.util.ArrayList;
import java.util.List;

public class FeedViewResolver extends MenuParentViewResolver implements View.OnClickListener {

	public FeedViewResolver() {
		super(R.id.feed_layout, R.layout.feed, R.id.feed_menu, R.id.feed_container);
	}

	@Override
	protected void fillMenuItems(MenuAdapter adapter) {
		YellActivity ctx = adapter.getContext();
		// Labels and ids are parallel arrays: the label count drives the loop, and an id missing
		// at an index reads as 0.
		String[] labels = ctx.getResources().getStringArray(R.array.feed_menu_labels);
		TypedArray ids = ctx.getResources().obtainTypedArray(R.array.feed_menu_ids);
		for (int i = 0; i < labels.length; i++) {
			NamedEntity section = new FeedSection();
			section.id = ids.getInt(i, 0);
			section.name = labels[i];
			adapter.add(section);
		}
		// A TypedArray must be recycled once read; the label strings need no release.
		ids.recycle();
	}

	@Override
	protected void initViewInternal(ViewGroup contentView) {
		contentView.findViewById(R.id.btn_feed_switch_map).setOnClickListener(this);
		contentView.findViewById(R.id.btn_do_login).setOnClickListener(this);
	}

	@Override
	protected void setupViewInternal(Object data, Bundle state, ViewGroup contentView) {
		YellActivity ctx = Util.app(contentView);

		contentView.findViewById(R.id.btn_feed_switch_map).setEnabled(true);
		ViewFlipper flipper = (ViewFlipper) contentView.findViewById(R.id.feed_map_flipper);
		if (!ctx.U().hasUser()) {
			// пользователь ещё не вошёл в приложение
			Gallery menu = (Gallery) contentView.findViewById(menuViewId);
			MenuAdapter adapter = (MenuAdapter) menu.getAdapter();
			adapter.clear();    // убираем пункты меню вкладок
			// The emptied menu stays empty until onHasUser refills it after a login.
			flipper.setDisplayedChild(2);
		} else {
			// A saved mapState of true reopens the map (child 0); false or absent shows child 1.
			flipper.setDisplayedChild(state.getBoolean("mapState") ? 0 : 1);
		}
	}

	@Override
	protected ContentViewResolver<?> getViewResolver(HistoryNode node, long menuId) {
		ContentViewResolver<?> resolver = null;
		// Resetting friendListId to 0 makes a later visit to either friend list discard its cached
		// data in setupFriendsData; data of any type other than FeedResult is dropped before the
		// news resolver gets it.
		if (menuId == 1) {
			node.state.putLong("friendListId", 0);
			if (!(node.data instanceof FeedResult)) {
				node.data = null;
			}
			resolver = new NewsViewResolver(R.id.feed_map_flipper);
		} else if (menuId == 2) {
			// Ids 2 and 3 use the same resolver class and differ only in the API method; any other
			// id returns null.
			setupFriendsData(node, menuId);
			resolver = new FriendListViewResolver(ApiMethod.USER_FOLLOWING, R.id.feed_map_flipper);
		} else if (menuId == 3) {
			setupFriendsData(node, menuId);
			resolver = new FriendListViewResolver(ApiMethod.USER_FOLLOWERS, R.id.feed_map_flipper);
		}
		return resolver;
	}

	@Override
	public void onClick(View btn) {
		YellActivity ctx = Util.app(btn);
		final ViewGroup contentView = getContentView(btn);
		switch (btn.getId()) {
			case R.id.btn_feed_switch_map: {
				// collect the companies held in the current history node's data, if any
				Object tag = contentView.getTag(R.id.history_node_tag);
				tag = tag instanceof HistoryNode ? (HistoryNode) tag : null;
				List<CompanyShort> list = null;
				if (tag != null && ((HistoryNode) tag).data instanceof List<?>) {
					List<?> items = (List<?>) ((HistoryNode) tag).data;
					list = new ArrayList<>();
					for (Object o : items) {
						if (o instanceof CompanyShort) {
							list.add((CompanyShort) o);
						}
					}
				}
				// Called with no company list; the override below only delegates to the parent
				// when the flipper is not already on child 0.
				switchMap(btn, R.id.feed_map_flipper, null, true, true);
				// проверим - загружались ли хоть раз данные фида
				if (list == null || list.isEmpty()) {
					// если ноды нет или метки отсутствуют --- загрузка
					btn.setEnabled(false);
					YellRestApi.getInstance().loadFeedCheckins(
							new CheckinFeedPopulator(viewId, R.id.feed_map_flipper, btn.getId()), contentView);
				} else {
					// загрузка была - просто обновим карту
					FrameLayout mapContainer = (FrameLayout) contentView.findViewById(R.id.on_map);
					MapAdapter.populate(ctx, list, mapContainer, true, true, true);
				}
				break;
			}
			case R.id.btn_do_login: {
				final ViewFlipper flipper = (ViewFlipper) contentView.findViewById(R.id.feed_map_flipper);
				if (ctx.U().hasUser()) {
					onHasUser(contentView);
				} else {
					// Dismissing the dialog does not by itself mean a login happened, so the user
					// is checked again; without one the flipper returns to child 2.
					ctx.showUserLoginDialog(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							YellActivity app = (YellActivity) ((AlertDialog) dialogInterface).getOwnerActivity();
							boolean hasUser = app.U().hasUser();
							if (hasUser) {
								onHasUser(contentView);
							} else {
								flipper.setDisplayedChild(2);
							}
						}
					});
				}
				break;
			}
		}
	}

	//skip the parent's switch if the map is already shown
	@Override
	protected void switchMap(View src, int mapSwitcherId, List<CompanyShort> cList, boolean force, boolean countPoints) {
		ViewAnimator mapFlipper = (ViewAnimator) getContentView(src).findViewById(mapSwitcherId);
		// Child 0 counts as the map: from child 1 the parent switch runs, while from child 0
		// nothing happens.
		boolean gotoMap = mapFlipper.getDisplayedChild() == 0;
		if (!gotoMap) {
			super.switchMap(src, mapSwitcherId, cList, force, countPoints);
		}
	}

	private static class FeedSection extends NamedEntity { }

	/**
	 * Receives the check-in list requested by the map button, and holds the ids of the flipper and
	 * button so it can find them in the content view when the response arrives.
	 */
	private static class CheckinFeedPopulator extends ContentViewPopulator<List<CompanyShort>> {

		private final int mapSwitcherId;
		private final int btnMapId;

		private CheckinFeedPopulator(int viewId, int mapSwitcherId, int btnMapId) {
			super(viewId);
			this.mapSwitcherId = mapSwitcherId;
			this.btnMapId = btnMapId;
		}

		@Override
		public void populateView(List<CompanyShort> list, ViewGroup contentView, boolean clear) {
			contentView.findViewById(btnMapId).setEnabled(true);
			ViewAnimator mapFlipper = (ViewAnimator) contentView.findViewById(mapSwitcherId);
			// The user may have left the map while the request ran; in that case the result is not
			// drawn.
			boolean gotoMap = mapFlipper.getDisplayedChild() == 0;
			if (gotoMap) {
				FrameLayout mapContainer = (FrameLayout) mapFlipper.findViewById(R.id.on_map);
				if (mapContainer != null) {
					MapAdapter.populate(Util.app(contentView), list, mapContainer, true, true, !clear);
				}
			}
		}

		@Override
		public void dispatchError(TaskError error, ViewGroup contentView) {
			//  unlock button
			contentView.findViewById(btnMapId).setEnabled(true);
			super.dispatchError(error, contentView);
		}
	}

	/**
	 * Keeps cached data only when it belongs to the same list and its first item is a UserProfile.
	 * For example, with friendListId 2 and a non-empty profile list, choosing id 2 keeps it, but
	 * choosing id 3 or having an empty list clears it. The id is stored last, so it marks the list
	 * the data now belongs to.
	 */
	private void setupFriendsData(HistoryNode node, long menuId) {
		boolean clean = true;
		if (node.state.getLong("friendListId", 0) == menuId && node.data instanceof List) {
			List<?> items = (List<?>) node.data;
			if (!items.isEmpty() && items.get(0) instanceof UserProfile) {
				clean = false;
			}
		}
		if (clean) { node.data = null; }
		node.state.putLong("friendListId", menuId);
	}

	/**
	 * Shows child 1, refills the menu if setupViewInternal emptied it, and loads the selected
	 * section.
	 */
	private void onHasUser(ViewGroup cView) {
		ViewFlipper flipper = (ViewFlipper) cView.findViewById(R.id.feed_map_flipper);
		flipper.setDisplayedChild(1);
		Gallery menu = (Gallery) cView.findViewById(menuViewId);
		MenuAdapter adapter = (MenuAdapter) menu.getAdapter();
		if (adapter.isEmpty()) {
			fillMenuItems(adapter);
		}
		// With a section selected, its content is loaded directly; otherwise defaultMenuIndex is
		// selected instead.
		Object item = menu.getSelectedItem();
		if (item instanceof NamedEntity) {
			NamedEntity section = (NamedEntity) item;
			long menuId = section.id;
			loadSelectedSection(cView, menuId, true);
		} else {
			menu.setSelection(defaultMenuIndex);
		}
	}
}
