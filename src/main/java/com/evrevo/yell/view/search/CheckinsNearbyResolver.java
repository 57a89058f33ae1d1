/*
 * Check-in tab of the search results. Its scroll resolver lists companies from CHECKIN_SEARCH and
 * hides the map reload button and the city/nearby switch. It pages by repeating the check-in
 * search with the previous coordinates. Tapping the selected company with a positive id pushes an
 * ADD_CHECKIN history node carrying that company; any other item falls back to the base click
 * handling.
 */
package com.evrevo.yell.view.search;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

import java.util.Map;

public class CheckinsNearbyResolver extends SearchResultResolver {
    public CheckinsNearbyResolver() {
        super(true, R.string.checkin_tab);
    }

    @Override
    protected CompanyScrollResolver createScrollResolver() {
        return new CompaniesForCheckinResolver();
    }

    @Override
    public void setupView(ViewGroup view, Bundle state, SearchResult data) {
        toggle(view, R.id.btn_map_reload, false);
        super.setupView(view, state, data);
    }

    private static class CheckinCompanyScrollAdapter extends CompanyScrollAdapter {
        private CheckinCompanyScrollAdapter(YellActivity context) {
            super(context);
        }

        @Override
        protected ApiCall createLoadMoreCall(ApiCall paramCall) {
            ApiCall call = new ApiCall(ApiMethod.CHECKIN_SEARCH);

            // Coordinates are copied from the previous call only when hasGeo(true) holds. distance
            // is copied only if the earlier call had one.
            if (call.hasGeo(true)){
                Map<String, String> params = paramCall.getParams();
                call.addParam("lat", params.get("lat"));
                call.addParam("lon", params.get("lon"));

                if (params.containsKey("distance"))
                    call.addParam("distance", params.get("distance"));
            }

            return call;
        }

        @Override
        protected CompanyScrollResolver createLoadMoreResolver() {
            // Each page gets a fresh resolver of this type, so later pages keep the check-in click
            // behavior and hidden switch.
            return new CompaniesForCheckinResolver();
        }
    }
    private static class CompaniesForCheckinResolver extends CompanyScrollResolver {
        @Override
        public void setupView(ViewGroup view, Bundle state, SearchResult data) {
            // Hides the city/nearby radio switch inherited from the base layout.
            toggle(view, switchId, false);
            super.setupView(view, state, data);
        }

        @Override
        protected void requestData(ViewGroup view, Bundle state) {
            ApiCall call = new ApiCall(ApiMethod.CHECKIN_SEARCH);
            // Passes false, unlike the true that CompanyScrollAdapter.doLoadMore passes for
            // next-page requests.
            YellRestApi.getInstance().doCompaniesRequest(call, view, this, false);
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Only a click on the already selected gallery item acts; clicks on other positions
            // are ignored here.
            if (adapterView.getSelectedItemPosition() == position){
                CompanyShort c = (CompanyShort)adapterView.getItemAtPosition(position);

                if (c != null){
                    if (c.id > 0){
                        HistoryNode acNode = new HistoryNode(HistoryNode.Type.ADD_CHECKIN);
                        acNode.data = c;
                        Util.app(adapterView).pushView(acNode);
                    } else
                        super.onItemClick(adapterView, view, position, id);
                }
            }
        }

        @Override
        protected YellArrayAdapter<CompanyShort> createAdapter(YellActivity context) {
            return new CheckinCompanyScrollAdapter(context);
        }
    }
}
