/*
 * Builds the add-company form on top of CompanyFormResolver, with region, category and rubric
 * spinners and a table of chosen rubrics. setupView always requests the rubric tree with this
 * resolver as the callback, and populateBeforeMapSwitcher fills the category spinner from the
 * result and picks the home region. Choosing a category rebuilds the rubric spinner from its
 * subrubrics. The add-category button works in two presses: the first shows both spinners, the
 * second appends the chosen rubric as a removable row. fillAndValidate turns the region position
 * into an edition id and returns a message resource id, or -1 when the form can be sent.
 */
package com.evrevo.yell.view.form;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evrevo.yell.AppState;
import com.evrevo.yell.AppTab;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.Rubric;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.YellSpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AddCompanyFormResolver extends CompanyFormResolver<List<Rubric>> {

	public AddCompanyFormResolver(AppTab tab) {
		super(R.id.add_company_layout, R.layout.add_company_form,
				R.id.back_from_add_company, R.id.add_company_send, tab, false);
	}

	@Override
	protected void afterMapSwitcherInitialized(final ViewGroup v) {
		Spinner regSpinner=(Spinner) v.findViewById(R.id.company_region_spinner);
		final YellActivity ctx=Util.app(v);
		// Region positions index edition_names here and edition_ids in fillAndValidate, so the two
		// arrays must stay in the same order.
		regSpinner.setAdapter(new YellSpinnerAdapter(ctx, ctx.getResources().getStringArray(R.array.edition_names)));
		regSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> av, View view,
					int position, long id) {
				clearGeoControls(v);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				clearGeoControls(v);
			}
		} );
		final Spinner rubSpinner=(Spinner) v.findViewById(R.id.company_rub_spinner);
		// The rubric and category spinners start with empty adapters and are filled later by
		// populateListView.
		rubSpinner.setAdapter(new YellSpinnerAdapter(ctx));
		final Spinner catSpinner=(Spinner) v.findViewById(R.id.company_cat_spinner);
		catSpinner.setAdapter(new YellSpinnerAdapter(ctx));
		
		catSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> av, View view,
					int position, long id) {
				@SuppressWarnings("unchecked")
				ArrayAdapter<Rubric> cAdptr=(ArrayAdapter<Rubric>) av.getAdapter();
				Rubric cat=cAdptr.getItem(position);
				List<Rubric> subs=new ArrayList<Rubric>();
				// Position 0 of the rubric spinner is always a placeholder titled
				// choose_rubric_title.
				Rubric chooseRub=Rubric.everyting();
				chooseRub.name=av.getContext().getString(R.string.choose_rubric_title);
				subs.add(chooseRub);
				// A null category or one without subrubrics leaves the placeholder as the only
				// entry.
				if (cat!=null && cat.subrubrics!=null) {
					subs.addAll(cat.subrubrics);
				}
				populateListView(subs, R.id.company_rub_spinner, v, true);
				// The selection goes back to the placeholder so that a rubric from the previous
				// category does not stay selected.
				rubSpinner.setSelection(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Rubric empty=Rubric.everyting();
				empty.name=parent.getContext().getString(R.string.choose_rubric_title);
				populateListView(Arrays.asList(empty),R.id.company_rub_spinner,v,true);
			}
		} );
		
		Button addCatBtn=(Button) v.findViewById(R.id.add_category_btn);
		addCatBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View addCatBtn) {
				// On the first press the spinners are hidden (GONE), so they are only shown and
				// the button is relabelled OK. A later press commits the selection.
				if (catSpinner.getVisibility()==View.GONE) {
					toggle(v, R.id.company_cat_spinner, true);
					toggle(v, R.id.company_rub_spinner, true);
					((Button)addCatBtn).setText(R.string.ok_btn_msg);
					return;
				}
				Rubric r=(Rubric) rubSpinner.getSelectedItem();
				// A missing selection, or a rubric whose id is below 1, is refused with the
				// choose-rubric message.
				if (r==null || r.id<1) {
					Util.app(addCatBtn).showTextMessage(R.string.choose_rubric_title);
					return;
				}
				// Each accepted rubric becomes a table row with the Rubric as the tag of its name
				// view, and its remove icon deletes only that row. The code does not check for
				// duplicates.
				final TableLayout rList=(TableLayout) v.findViewById(R.id.company_rubric_list);
				final TableRow tr=(TableRow) Util.inflate(R.layout.company_rubric_item, rList);
				TextView nameView=(TextView) tr.findViewById(R.id.cmp_rubric_name);
				nameView.setText(r.name);
				nameView.setTag(r);
				tr.findViewById(R.id.cmp_rubric_rmv_icon).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						rList.removeView(tr);
					}
				} );
				rList.addView(tr);
				// After a row is added, the category goes back to position 0, both spinners are
				// hidden and the button label is restored, ready for the first step again.
				catSpinner.setSelection(0);
				toggle(v, R.id.company_cat_spinner, false);
				toggle(v, R.id.company_rub_spinner, false);
				((Button)addCatBtn).setText(R.string.add_category_title);
			}
		});
	}

	@Override
	public void setupView(ViewGroup v, Bundle parameters, List<Rubric> cmpRubrics) {
		// The cmpRubrics argument is ignored. Rubrics are fetched every time and delivered back
		// through this resolver.
		YellRestApi.getInstance().doLoadRubricsForAddCompany(this, v);
	}

	@Override
	protected void populateBeforeMapSwitcher(List<Rubric> cmpRubrics, ViewGroup v) {

		Spinner catSpinner=(Spinner) v.findViewById(R.id.company_cat_spinner);
		
		// The categories are filled only while the adapter is empty, so later loads keep the
		// existing items and selection. The list is the choose_category_title placeholder followed
		// by the loaded rubrics; a null result leaves only the placeholder.
		if (catSpinner.getAdapter().isEmpty()) {
			List<Rubric> rubz=new ArrayList<Rubric>();
			Rubric chooseCat=Rubric.everyting();
			chooseCat.name=v.getContext().getString(R.string.choose_category_title);
			rubz.add(chooseCat);
			if (cmpRubrics!=null) {
				rubz.addAll(cmpRubrics);
			}
			populateListView(rubz, R.id.company_cat_spinner, v, true);
		}
		
		Spinner regSpinner=(Spinner) v.findViewById(R.id.company_region_spinner);
		// The home region is applied only when nothing is selected, so a region the user already
		// picked is kept.
		if (regSpinner.getSelectedItem()==null) {
			setHomeRegionSelection(regSpinner);
		}

	}
	

	
	@Override
	protected void clearViewInternal(ViewGroup v) {
		final Spinner regSpinner=(Spinner) v.findViewById(R.id.company_region_spinner);
		setHomeRegionSelection(regSpinner);

		Spinner catSpinner=(Spinner) v.findViewById(R.id.company_cat_spinner);
		// Position 0 is selected only once categories have been loaded into the adapter.
		if (!catSpinner.getAdapter().isEmpty()) {
			catSpinner.setSelection(0);
		}
		toggle(v, R.id.company_cat_spinner, false);
		toggle(v, R.id.company_rub_spinner, false);
		((Button)v.findViewById(R.id.add_category_btn)).setText(R.string.add_category_title);
		
		TableLayout rList=(TableLayout) v.findViewById(R.id.company_rubric_list);
		// Removing all rows drops every rubric chosen earlier.
		rList.removeAllViews();
		
		v.findViewById(R.id.add_company_main_scroll).scrollTo(0, 0);
	}

	@Override
	protected int getEditionIndex(ViewGroup v) {
		Spinner regSpinner=(Spinner) v.findViewById(R.id.company_region_spinner);
		// This position is the same index that fillAndValidate looks up in edition_ids.
		return regSpinner.getSelectedItemPosition();
	}

	@Override
	protected int fillAndValidate(ViewGroup v, Map<String, Object> parameters) {
		// The default error, no address chosen, is returned when the name and edition pass but the
		// location check fails. The checks run in order: name, then edition, then address.
		int validationErrorId=R.string.no_address_chosen;
		if (isBlank(parameters.get("company_name"))) return R.string.no_company_name;
		
		Spinner reg=(Spinner) v.findViewById(R.id.company_region_spinner);
		int regIdx=reg.getSelectedItemPosition();
		long editionId=0;
		// A position of -1 means no selection, so editionId stays 0 and no_edition_chosen is
		// returned. For example, position 2 reads the third entry of edition_ids, and a 0 stored
		// there gives the same error.
		if (regIdx>=0) {
			TypedArray arr=v.getContext().getResources().obtainTypedArray(R.array.edition_ids);
			editionId=arr.getInt(regIdx, 0);
			arr.recycle();
		}
		if (editionId<1) {
			validationErrorId=R.string.no_edition_chosen;
		} else if (parameters.containsKey("geo_point") && (getAddressId(parameters)>=1 || !isBlank("address"))) {
			// On success, edition_id and a "rubrics" value of "0" are added to the parameters, and
			// -1 marks the form as valid.
			parameters.put("edition_id", editionId);
			parameters.put("rubrics", "0");
			validationErrorId=-1;
		}
		
		return validationErrorId;
	}

	@Override
	protected ApiMethod getRequestMethod() {
		return ApiMethod.ADD_COMPANY;
	}

	@Override
	protected void sendRequest(ViewGroup v,	Map<String, Object> parameters) {
		// prepareCall, from CompanyFormResolver, builds the call from the parameters. The tracking
		// event is recorded after the send has been started.
		YellRestApi.getInstance().sendCompanyData(prepareCall(parameters), v);
		Util.app(v).googleTrackEvent("AddCompany", "");
	}	

	
	private void setHomeRegionSelection(final Spinner regSpinner) {
		YellActivity ctx=Util.app(regSpinner);
		// The stored edition is converted to a list position. A negative result, meaning not
		// found, falls back to the first region.
		int regPos=ctx.getEditionListIndex(ctx.S().getLong(AppState.EDITION.name));
		if (regPos<0) regPos=0;
		regSpinner.setSelection(regPos);
	}

}
