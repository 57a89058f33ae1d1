/*
 * Shows a gallery of "hot" companies fetched with the COMPANY_HOT API method, labelled with the
 * hot-places caption. Loading is started by requestData and each later page by the adapter's
 * load-more call. An extra entry with id -2 marks an empty result. The adapter draws that entry as
 * a "be the first" tile, and tapping it opens the check-in tab instead of the company.
 */
package com.evrevo.yell.view.search;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.AppTab;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

public class HotPlacesScrollResolver extends CompanyScrollResolver {

	public HotPlacesScrollResolver() {
		super(R.id.companies_labeled_layout, R.layout.companies_list, -1);
	}

	@Override
	protected void requestData(ViewGroup container, Bundle sourceData) {
		ApiCall call = new ApiCall(ApiMethod.COMPANY_HOT);
		YellRestApi.getInstance().doCompaniesRequest(call, container, this, false);
	}

	@Override
	public void setupView(ViewGroup itemsContainer, Bundle sourceData, SearchResult data) {
		TextView tv = (TextView)itemsContainer.findViewById(R.id.companies_bottom_label);		
		tv.setText(R.string.hot_places_label);

		super.setupView(itemsContainer, sourceData, data);
	}

	@Override
	protected YellArrayAdapter<CompanyShort> createAdapter(YellActivity context) {
		return new HotPlacesAdapter(context);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Acts only when the tapped position is the gallery's currently selected one, so a tap on
		// any other item does nothing here.
		if( parent.getSelectedItemPosition() == position ) {
			CompanyShort c = (CompanyShort)parent.getItemAtPosition(position);
			// the additional item (id -2) leads to the check-in tab
			if( c.id == -2L ) {
				Util.app(parent).switchToTab(AppTab.CHECKIN, false, null);
			} else {
				super.onItemClick(parent, view, position, id);
			}
		}
	}
	
	@Override
	protected CompanyShort getAdditionalItem(boolean isForEmpty) {
		// With results present no extra entry is offered (null). For an empty list the parent's
		// extra entry is used, which is the id -2 item handled in onItemClick and fillView.
		return isForEmpty? super.getAdditionalItem(isForEmpty) : null;
	}

	private static class HotPlacesAdapter extends CompanyScrollAdapter {

		private HotPlacesAdapter(YellActivity context) {
			super(context);
		}
		
		@Override
		protected void fillView(int pos, CompanyShort c, View v, ViewGroup parent) {
			// The id -2 entry reuses the normal company row. It forces the switcher's second child
			// to show the app logo, hides the score and centres two fixed texts in the distance
			// and name fields.
			if( c.id == -2L ) {
				ViewSwitcher vs = (ViewSwitcher)v.findViewById(R.id.company_main_photo);
				ImageView img = (ImageView)vs.getChildAt(1);
				img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				img.setImageResource(R.drawable.icon_logo);
				vs.setDisplayedChild(1);
				v.findViewById(R.id.company_short_score).setVisibility(View.INVISIBLE);
				TextView tv = (TextView)v.findViewById(R.id.company_distance);
				// Removes any compound drawable so the distance row shows only the placeholder
				// text.
				tv.setCompoundDrawables(null, null, null, null);
				tv.setText(R.string.no_checkins_yet_here);
				tv.setGravity(Gravity.CENTER);
				tv.setVisibility(View.VISIBLE);
				tv = (TextView)v.findViewById(R.id.company_name);
				tv.setText(R.string.be_the_first);
				tv.setGravity(Gravity.CENTER);
			} else {
				super.fillView(pos, c, v, parent);
			}
		}
		
		@Override
		protected ApiCall createLoadMoreCall(ApiCall paramCall) {
			ApiCall c = new ApiCall(ApiMethod.COMPANY_HOT);
			// Only edition_id is carried over from the previous call; any other parameter of that
			// call is not sent with the next page.
			c.addParam("edition_id", (String) paramCall.getParams().get("edition_id"));
			return c;
		}

		@Override
		protected CompanyScrollResolver createLoadMoreResolver() {
			// Each loaded page is handled by a fresh resolver of this same type, so later pages
			// keep the id -2 handling.
			return new HotPlacesScrollResolver();
		}
		
	}

}
