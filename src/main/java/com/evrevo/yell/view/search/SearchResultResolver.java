/*
 * Drives the search result screen: a title, an optional query label, and a ViewSwitcher whose
 * child 0 is a map and child 1 a company gallery. The gallery part is delegated to a
 * CompanyScrollResolver from createScrollResolver, which subclasses can replace. Map mode is
 * chosen from the "mapState" flag in the source bundle. The reload button repeats the search using
 * the ApiCall kept as the gallery's tag.
 */
package com.evrevo.yell.view.search;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.map.MapAdapter;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.view.BackAwareViewResolver;
import com.evrevo.yell.view.ContentViewResolver;

import java.util.ArrayList;
import java.util.List;

public class SearchResultResolver
extends BackAwareViewResolver<SearchResult> implements View.OnClickListener {
	/**
	 * Title shown when the source bundle has no "categoryName".
	 */
	private final int titleStringId;
	/**
	 * When true the back button is hidden and the search logo shown instead; when false it is the
	 * other way round.
	 */
	private final boolean isRootView;

	protected SearchResultResolver(boolean isRootView, int titleStringId) {
		super(R.id.search_result_layout, R.layout.search_result, R.id.backTo);
		this.isRootView = isRootView;
		this.titleStringId = titleStringId;
	}

	public SearchResultResolver() {
		// Default screen: not a root view and titled with the generic search string.
		this(false, R.string.what_search);
	}

	@Override
	protected void afterBackButtonInitialized(ViewGroup view) {
		view.findViewById(backButtonId).setVisibility(isRootView? View.GONE : View.VISIBLE);
		view.findViewById(R.id.search_logo).setVisibility(isRootView? View.VISIBLE : View.GONE);
		view.findViewById(R.id.btn_result_map_switch).setOnClickListener(this);
		view.findViewById(R.id.btn_map_reload).setOnClickListener(this);
		// A new scroll resolver is built on each call; it keeps no state between initializeView
		// here and setupView below.
		CompanyScrollResolver companyScrollResolver = createScrollResolver();
		companyScrollResolver.initializeView((ViewGroup) view.findViewById(R.id.companies_layout));

		ViewSwitcher mapSwitcher = (ViewSwitcher) view.findViewById(R.id.result_flipper);
		// Keeps the first child from playing its in-animation when the screen is first shown.
		mapSwitcher.setAnimateFirstView(false);
	}

	@Override
	public void populateView(SearchResult res, ViewGroup view, boolean append) {
		// NOOP
	}

	@Override
	public void setupView(ViewGroup view, Bundle sourceData, SearchResult data) {
		String what = sourceData.getString("what");
		String categoryName = sourceData.getString("categoryName");
		TextView title = (TextView) view.findViewById(R.id.list_title);
		if( categoryName != null ) {
			title.setText(categoryName);
		} else {
			title.setText(titleStringId);
		}
		setText(what, view, R.id.search_result_label);
		toggle(view, R.id.search_result_label, what != null);
		toggle(view, R.id.btn_map_reload, true);
		ViewSwitcher mapSwitcher = (ViewSwitcher) view.findViewById(R.id.result_flipper);
		// reset hides all children and clears the switcher's first-animation state, so the child
		// picked next appears without replaying an old transition.
		mapSwitcher.reset();
		boolean isMapState = sourceData.getBoolean("mapState", false);
		// mapState true shows child 0 (map), false or absent shows child 1 (list).
		mapSwitcher.setDisplayedChild(isMapState? 0 : 1);
		CompanyScrollResolver companyScrollResolver = createScrollResolver();
		if( isMapState ) {
			// A null result passes a null list to the map populator.
			MapAdapter.populate(Util.app(view), data != null? data.list : null,			
					(FrameLayout) view.findViewById(R.id.on_map), true, false);
		}
		companyScrollResolver.setupView((ViewGroup)view.findViewById(R.id.companies_layout), sourceData, data);
	}

	@Override
	public void onClick(View mBtn) {
		ViewGroup view = this.getContentView(mBtn);
		final Gallery gallery = (Gallery) view.findViewById(R.id.companies);
		switch( mBtn.getId() ) {
		case R.id.btn_map_reload:
			// Without an ApiCall on the gallery's tag the reload button does nothing.
			ApiCall call = gallery.getTag() instanceof ApiCall? (ApiCall)gallery.getTag() : null;
			if( call != null ) {
				String rubStr = (String) call.getParams().get("rubric_id");
				// A blank or missing rubric_id becomes 0. For example "" gives 0 and "12" gives
				// 12.
				long rubId = Util.isBlank(rubStr)? 0 : Long.parseLong(rubStr);
				performMapSearch(
						(String) call.getParams().get("what"),
						rubId,
						view,
						new SearchResultMapPopulator(viewId));
			}
			break;
		case R.id.btn_result_map_switch:
			List<CompanyShort> list = new ArrayList<CompanyShort>();
			ViewSwitcher mapFlipper = (ViewSwitcher) view.findViewById(R.id.result_flipper);
			// Child 1 means the list is showing, so the map is about to open. Only entries with id
			// > 0 are collected, which leaves out extra entries such as the id -2 tile. When the
			// map is already showing, an empty list is passed.
			if( mapFlipper.getDisplayedChild() == 1 ) {
				// switch to map view, we have to prepare it
				// gather all real places from the gallery
				CompanyScrollAdapter adapter = (CompanyScrollAdapter) gallery.getAdapter();
				for( int i = 0; i < adapter.getCount(); i++ ) {
					CompanyShort item = adapter.getItem(i); 
					if( item.id > 0 ) {
						list.add(item);
					}
				}
			}
			switchMap(mBtn, R.id.result_flipper, list, true);
			break;
		}
	}

	protected CompanyScrollResolver createScrollResolver() {
		return new CompanyScrollResolver();
	}
	private static class SearchResultMapPopulator extends ContentViewResolver.MapListPopulator {

		private SearchResultMapPopulator(int viewId) {
			super(viewId);
		}

		@Override
		protected ViewGroup getNonMapSiblingView(ViewGroup mapContent) {
			// The non-map sibling is the company gallery container inside the same content view.
			return (ViewGroup)mapContent.findViewById(R.id.companies_layout);
		}
	}
}
