/*
 * Loads company search results into a Gallery and keeps a city/nearby radio switch in step with
 * them. requestData searches using "what" and "categoryId" from the saved state. populateView
 * stores the search call in the gallery tag for paging and switching, fills the adapter, adds a
 * trailing extra item and sets the selection. onCheckedChanged re-runs the stored search with the
 * forcity flag when the user flips the switch. It uses the group's tag to ignore the change that
 * populateView itself causes. onItemClick opens the add-company screen for id -2 and the company
 * view otherwise.
 */
package com.evrevo.yell.view.search;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.CompanyShort;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.company.SearchResult;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.AbstractScrollListResolver;
import com.evrevo.yell.view.adapter.YellArrayAdapter;

public class CompanyScrollResolver extends AbstractScrollListResolver<CompanyShort, SearchResult> {
    protected CompanyScrollResolver(int viewId, int resId, int switchId) {
        super(viewId, resId, R.id.companies, switchId);
    }

    public CompanyScrollResolver() {
        this(R.id.companies_layout, R.layout.companies_with_switch, R.id.search_switch);
    }

    @Override
    protected YellArrayAdapter<CompanyShort> createAdapter(YellActivity context) {
        return new CompanyScrollAdapter(context);
    }

    @Override
    protected void requestData(ViewGroup view, Bundle state) {
        // Without saved state, nothing is requested.
        if (state != null){
            String what = state.getString("what");
            long categoryId = state.getLong("categoryId");

            Gallery cScroll = (Gallery)view.findViewById(scrollId);
            // Clearing the stored call stops paging and switching from reusing old parameters
            // until the new result arrives.
            cScroll.setTag(null);

            YellRestApi.getInstance().doCompaniesRequest(what, categoryId, this, view, false);
        }
    }

    public void populateView(SearchResult res, ViewGroup view, boolean append){
        Gallery cScroll = (Gallery)view.findViewById(scrollId);
        cScroll.setTag(new ApiCall(ApiMethod.COMPANY_SEARCH, res.getParams()));
        CompanyScrollAdapter adapter = (CompanyScrollAdapter)cScroll.getAdapter();
        int scrollPos = cScroll.getFirstVisiblePosition();
        boolean added = populateListResult(res, adapter, CompanyShort.empty(), !append);

        // nCount counts real results only, excluding the extra row when populateListResult reports
        // adding one.
        int nCount = adapter.getCount() - (added? 1 : 0);

        if (nCount > 0){
            if (!added){
                CompanyShort add = getAdditionalItem(false);
                if (add != null)
                    adapter.add(add);
            }
            if (append){
                if (scrollPos < 0)
                    scrollPos = Integer.MAX_VALUE;
                cScroll.setSelection(Math.min(scrollPos, nCount - 1));
            } else
                cScroll.setSelection(0);
        } else {
            // An empty result still gets the extra item, which is the add-company tile in this
            // base class.
            CompanyShort add = getAdditionalItem(true);
            if (add != null)
                adapter.add(add);
        }

        if (switchId != -1){
            int checkId;

            if (res.forCity)
                checkId = R.id.radio_forcity;
            else
                checkId = R.id.radio_nearby;

            RadioGroup gSwitch = (RadioGroup)view.findViewById(switchId);

            // If the switch must change, the tag is cleared first so the resulting
            // onCheckedChanged only re-arms the tag without sending a request. If the switch is
            // already right, the tag is armed so the next user change re-runs the search.
            if (gSwitch.getCheckedRadioButtonId() != checkId){
                gSwitch.setTag(null);
                gSwitch.check(checkId);
            } else
                gSwitch.setTag(Boolean.TRUE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only the already selected gallery item reacts to a click.
        if (adapterView.getSelectedItemPosition() == position){
            CompanyShort c = (CompanyShort)adapterView.getItemAtPosition(position);

            if (c != null){
                YellActivity app = Util.app(adapterView);
                if (c.id == -2)
                    app.pushView(HistoryNode.Type.ADD_COMPANY);
                else
                    app.loadCompanyView(c.id);
            }
        }
    }

    public void onCheckedChanged(CompoundButton btn, boolean checked){
        // Both buttons of the group report a change, and only the newly checked one is handled.
        if (btn.isChecked() && btn instanceof RadioButton){
            RadioButton rBtn = (RadioButton)btn;
            RadioGroup rg = (RadioGroup)rBtn.getParent();

            if (rg.getTag() == null)
                rg.setTag(Boolean.TRUE);
            else {
                Gallery cScroll = (Gallery)getContentView(btn).findViewById(scrollId);
                Object tag = cScroll.getTag();

                ApiCall p;
                if (tag instanceof ApiCall)
                    p = (ApiCall)tag;
                else
                    p = null;

                ApiCall call;
                if (p != null){
                    call = new ApiCall(ApiMethod.COMPANY_SEARCH);
                    call.setParams(p.getParams());
                } else
                    return;

                // Geo parameters are dropped and forcity is set to 1 or 0 from the chosen button,
                // while the other stored parameters are kept.
                call.removeGeo();
                call.addParam("forcity", rBtn.getId() == R.id.radio_forcity? "1" : "0");

                ViewGroup target = getContentView(rg);
                YellRestApi.getInstance().doCompaniesRequest(call, target, this, false);
            }
        }
    }

    protected CompanyShort getAdditionalItem(boolean isForEmpty){
        CompanyShort c = new CompanyShort();
        // Id -2 is the add-company tile recognized by CompanyScrollAdapter.fillView and
        // onItemClick.
        c.id = -2;
        return c;
    }
}
