/*
 * Uploads photos for a company, using PhotoFormViewResolver for the photo grid and the company
 * name view. validateForm takes the company fields from validateCompanyData and adds the Uris in
 * the grid after its leading button cell. sendRequest moves the company id and url name out of the
 * map, builds an ADD_PHOTOS call keyed by the id, records a tracking event and passes the Uris to
 * addPhotos. AddedPhotosPopulator handles the reply and navigates only if the sending tab is still
 * current.
 */
package com.evrevo.yell.view.form;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import com.evrevo.yell.AppTab;
import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.AddPhotosResult;
import com.evrevo.yell.model.CompanyDetailed;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.PhotoFormViewResolver;
import com.evrevo.yell.view.image.PreviewArrayAdapter;

import java.util.Collections;
import java.util.Map;

public class AddPhotosFormResolver extends PhotoFormViewResolver {

	public AddPhotosFormResolver(AppTab tab) {
		super(R.id.add_photos_layout, R.layout.add_photos_form,
			R.id.back_to_cmp, R.id.photos_send, R.id.add_photo_grid, R.id.photos_company_name, tab);
	}

	@Override
	protected PreviewArrayAdapter createPhotoAdapter(YellActivity ctx) {
		// GridView lays out its children with AbsListView.LayoutParams, so the preview cells are
		// sized with that class.
		return new PreviewArrayAdapter(ctx,R.drawable.camera,R.drawable.button) {
			@Override
			protected ViewGroup.LayoutParams createLayoutParams(int w, int h) {
				return new AbsListView.LayoutParams(w,h);
			}
		};
	}

	
	@Override
	protected void cleanView(ViewGroup v) {
	}

	@Override
	protected Map<String, Object> validateForm(ViewGroup v) {
		Map<String, Object> p=validateCompanyData(v, R.id.photos_company_name, R.string.add_photos_request_error);
		// A null result means validateCompanyData already rejected the form, so it is passed on
		// unchanged.
		if (p==null) return p;
		
		YellActivity ctx=Util.app(v);
		GridView g=(GridView) v.findViewById(R.id.add_photo_grid);
		int count=g.getAdapter().getCount();
		// the first grid item is the "add photo" button, not a photo
		if (count<2) {
			ctx.showTextMessage(R.string.no_add_photos);
			p=null;
		} else {
			// Example: a count of 4 means the button plus three photos, and grid items 1 to 3 fill
			// photoUris[0] to photoUris[2].
			Uri[] photoUris=new Uri[count-1];
			for (int i=1;i<count;i++) 
				photoUris[i-1]=(Uri) g.getAdapter().getItem(i);
			// The Uri array stays in the map under "photos", and sendRequest reads it back from
			// there.
			p.put("photos", photoUris);
		}
		return p;
	}

	@Override
	protected void sendRequest(ViewGroup v,	Map<String, Object> parameters) {
		// The company fields are taken out of the map. The id goes into the call as a string,
		// beside the user's credentials.
		String urlName=(String) parameters.remove("companyUrlName");
		Long id=(Long) parameters.remove("companyId");
		YellActivity ctx=Util.app(v);
		ApiCall call = new ApiCall(ApiMethod.ADD_PHOTOS, Collections.singletonMap("id", ""+id));
		addStringParams(call, parameters);
		ctx.trackCompanyEvent("AddPhoto", id, urlName);
		YellRestApi.getInstance().addPhotos(call, (Uri[]) parameters.get("photos"),
				new AddedPhotosPopulator(currentTab, viewId), v);
	}
	
	
	private static class AddedPhotosPopulator extends ContentViewPopulator<AddPhotosResult> {
		private final AppTab parentTab;
		private AddedPhotosPopulator(AppTab parentTab, int viewId) {
			super(viewId);
			this.parentTab=parentTab;
		}
		@Override
		public void populateView(AddPhotosResult r, ViewGroup v, boolean historyBack) {
			YellActivity ctx=Util.app(v);
			// Navigation happens only if the user is still on the tab that started the upload, so
			// a late reply cannot move another tab's history.
			boolean isValidTab=ctx.getCurrentTab()==parentTab;
			// When no photo was accepted, the form is closed if it is still current, and the
			// message is shown on any tab.
			if (r.count<1) {
				if (isValidTab) {
					ctx.onBackPressed();
				}
				ctx.showTextMessage(R.string.no_photo_added);
			} else {
				if (isValidTab) {
					// After going back, the node now current in the parent tab's history is
					// checked. A COMPANY node holding a CompanyDetailed with another id keeps its
					// data.
					ctx.H().goBack(parentTab);
					HistoryNode node = ctx.H().getCurrentNode(parentTab);
					if (node!=null && HistoryNode.Type.COMPANY==node.type) {
						CompanyDetailed data=null;
						if (node.data instanceof CompanyDetailed) {
							data=(CompanyDetailed) node.data;
						}
						// drop the cached company so it is reloaded with the new photos
						if (data!=null && data.id==r.companyId) node.data=null;
					}
					// The true argument is passed so the current node is shown again and picks up
					// the cleared data.
					ctx.showCurrentHistoryNode(true);
				}
			}
		}
	}
	
}
