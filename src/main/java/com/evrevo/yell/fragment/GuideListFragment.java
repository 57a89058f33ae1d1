/*
 * Lists guides page by page, either for an edition or, when no edition id is known, for the device
 * location. The first request carries no skip and no edition. Later pages come from buildRequest,
 * which skips the guides already loaded and reuses the list's editionId; appendItems then adds
 * them to the same StoryList. A tap on a guide row passes its id and the list's edition id to
 * YellViewHelper.showEditionFragment.
 */
package com.evrevo.yell.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrevo.common.CommonUtils;
import com.evrevo.common.adapter.DataListAdapter;
import com.evrevo.yell.MainActivity;
import com.evrevo.yell.R;
import com.evrevo.yell.YellViewHelper;
import com.evrevo.yell.contract.ActionListener;
import com.evrevo.yell.model.Story;
import com.evrevo.yell.model.StoryList;
import com.evrevo.yell.remote.ApiMethod;
import com.evrevo.yell.remote.ApiRequest;
import com.evrevo.yell.remote.BaseApiTask;
import com.evrevo.yell.remote.FlaggedTask;
import com.evrevo.yell.remote.ModelResponseTask;
import com.evrevo.yell.remote.PushHelper;

/**
 * List of guides for edition or for current location
 * 
 */
public class GuideListFragment extends LoadMoreFragment<StoryList, Story> implements AdapterView.OnItemClickListener,
		ActionListener {

	/**
	 * Rows are the entries of StoryList.items.
	 */
	private static class GuideListAdapter extends DataListAdapter<Story, StoryList> {

		@Override
		protected View getItemView(Story value, int position, View convertView, ViewGroup parent) {
			
			if (convertView == null) {
				convertView = CommonUtils.inflateLayoutInto(parent.getContext(), R.layout.ru_yell_item_guide, parent);
				convertView.setTag(new GuideItemHolder(convertView));
			}
			
			GuideItemHolder holder = (GuideItemHolder) convertView.getTag();
			CommonUtils.setText(holder.nameView, value.title);
			// A guide without an author shows an empty subtitle.
			CommonUtils.setText(holder.subtitleView, value.author == null ? "" : value.author.name);
			MainActivity activity = YellViewHelper.getMainActivity(parent);
			
			// The preview image loads only when the parent view yields a MainActivity.
			if (activity != null) {
				String imageUrl = value.getDisplayName();
				activity.getUiController().loadPreview(imageUrl, holder.imageBlock, 0);
			}
			
			return convertView;
		}

		@Override
		protected Story getItemFor(StoryList data, int position) {
			return data.items.get(position);
		}

		@Override
		protected int countItems(StoryList data) {
			return data.items.size();
		}
		
		@Override
		public long getItemId(int position) {
			Story guide = getItem(position);
			// Rows without a guide report id 0.
			return guide == null ? 0 : guide.id;
		}
	}
	
	private static class GuideItemHolder {
		
		private final ViewGroup imageBlock;
		private final TextView nameView;
		private final TextView subtitleView;
		
		private GuideItemHolder(View view) {
			this.imageBlock = (ViewGroup) view.findViewById(R.id.ru_yell_remark_image);
			this.nameView = (TextView) view.findViewById(R.id.ru_yell_remark_name);
			this.subtitleView = (TextView) view.findViewById(R.id.ru_yell_remark_subtitle);
		}
	}

	/**
	 * A skip of 0 sends no skip parameter, and an editionId of 0 or less sends the location
	 * instead. For example, skip 20 with edition 7 sends skip=20 and edition_id=7.
	 */
	private ApiRequest buildGuideListRequest(int skip, long editionId) {
		ApiRequest req = new ApiRequest(ApiMethod.GUIDE_LIST);
		
		if (skip > 0) {
			req.addIntParam("skip", skip);
		}
		
		if (editionId > 0) {
			req.addLongParam("edition_id", editionId);
		} else {
			PushHelper.addLocation(req, getMainActivity(), true);
		}
		
		return req;
	}

	/**
	 * Only the reload flag differs between loaders: startRequest passes true, while
	 * createPageLoader passes false.
	 */
	private ModelResponseTask createListLoader(ApiRequest req, boolean reload) {
		return new ModelResponseTask(this, req, reload);
	}

	
	@Override
	protected FlaggedTask<?> startRequest(ApiRequest req) {
		return createListLoader(req, true);
	}

	@Override
	protected DataListAdapter<Story, StoryList> createAdapter() {
		return new GuideListAdapter();
	}

	@Override
	protected void showData(Object data) {
		// The first result becomes the selected item as a whole; later pages arrive through
		// appendItems.
		addItem((StoryList) data);
	}

	@Override
	protected void appendItems(Object data) {
		// Later pages are merged into the loaded list in place. If nothing is loaded yet, the page
		// is dropped.
		StoryList current = getSelectedItem();
		
		if (current != null) {
			current.items.addAll(((StoryList) data).items);
		}
	}

	@Override
	protected BaseApiTask createRequest(ApiRequest req) {
		return createPageLoader(req);
	}

	protected ModelResponseTask createPageLoader(ApiRequest req) {
		return createListLoader(req, false);
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.ru_yell_avatar_loadable_list;
	}

	@Override
	public String getTitle() {
		return "Guide list";
	}

	@Override
	public int getTitleRes() {
		return R.string.ru_yell_guides;
	}

	@Override
	protected ApiRequest buildInitialRequest() {
		return buildGuideListRequest(0, 0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Rows forward their clicks to onItemClick.
		getListView().setOnItemClickListener(this);
	}

	/**
	 * The edition changed: the guides are loaded again for it.
	 */
	@Override
	public void onAction() {
		reload();
		clearAndReload(true);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The instanceof check skips rows that are not guides, such as the footer, whose item is
		// null.
		Object item = parent.getAdapter().getItem(position);
		StoryList list = getSelectedItem();
		
		if (item instanceof Story) {
			YellViewHelper.showEditionFragment(view, ((Story) item).id, list == null ? 0 : list.editionId);
		}
	}

	@Override
	protected boolean hasMorePages() {
		StoryList list = getSelectedItem();
		// More pages exist while the server count exceeds the loaded size. For example, count 45
		// with 20 loaded gives true, and 45 loaded gives false.
		return list != null && list.count > list.items.size();
	}

	@Override
	protected ApiRequest buildRequest() {
		StoryList list = getSelectedItem();
		// The skip equals the number of guides already loaded, so the next page starts right after
		// them.
		return buildGuideListRequest(list == null ? 0 : list.items.size(), list == null ? 0 : list.editionId);
	}
}
