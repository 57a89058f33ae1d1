/*
 * Builds the content of each TabHost tab from the tab's navigation history. createTabContent maps
 * the tab name to an AppTab and asks ctx.H() for that tab's current HistoryNode; on the first
 * visit it creates and registers a root node. The tab's ViewFlipper is taken from the activity or
 * inflated. The resolver chosen by the node type builds the content view, which is added to the
 * flipper if unattached and then displayed. The flipper, not the content view, is returned.
 */
package com.evrevo.yell.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.evrevo.yell.AppTab;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.view.company.CompanyDetailsResolver;
import com.evrevo.yell.view.feed.FeedViewResolver;
import com.evrevo.yell.view.form.AddCheckinFormResolver;
import com.evrevo.yell.view.form.AddCompanyFormResolver;
import com.evrevo.yell.view.form.AddMessageFormResolver;
import com.evrevo.yell.view.form.AddPhotosFormResolver;
import com.evrevo.yell.view.form.AddReviewFormResolver;
import com.evrevo.yell.view.form.CompanyFeedbackFormResolver;
import com.evrevo.yell.view.forum.ForumThreadViewResolver;
import com.evrevo.yell.view.forum.ForumsViewResolver;
import com.evrevo.yell.view.search.CheckinsNearbyResolver;
import com.evrevo.yell.view.search.SearchResultResolver;
import com.evrevo.yell.view.user.ExtLoginViewResolver;
import com.evrevo.yell.view.user.MyProfileViewResolver;
import com.evrevo.yell.view.user.UserProfileViewResolver;

public class YellContentViewFactory implements TabHost.TabContentFactory {

	private final YellActivity ctx;
	
	public YellContentViewFactory(YellActivity context) {
		this.ctx = context;
	}
	
	@Override
	public View createTabContent(String tabName) {
		// valueOf throws IllegalArgumentException for a name that is not an AppTab constant, so
		// tab names must be the enum names.
		final AppTab tab = AppTab.valueOf(tabName);
		final HistoryNode node = ctx.H().getCurrentNode(tab);
		return createContentView(tab, node);
	}

	private ViewGroup createContentView(AppTab tab, HistoryNode node) {
		if (node == null) {
			// Registering the new root node means later calls for this tab find it through
			// getCurrentNode instead of building another one.
			node = createRootHistoryNode(tab);
			ctx.H().addHistoryNode(tab, node);
		}
		ViewFlipper root = (ViewFlipper) ctx.findViewById(tab.containerId);
		
		if (root == null) {
			// Inflated with a null parent, so the flipper is not attached to any layout here; the
			// TabHost attaches the returned view.
			final View inflated = ctx.getLayoutInflater().inflate(tab.layoutId, null);
			root = (ViewFlipper) inflated;
		}
		
		final ViewGroup view = createContentView(tab, node, root);
		if (view != null) {
			// A resolver may return a view that is already in the flipper; adding a view that has
			// a parent throws IllegalStateException, so it is added only when detached.
			if (view.getParent() == null)
				root.addView(view);
			root.setDisplayedChild(root.indexOfChild(view));
		}
		
		return root;
	}
	
	private HistoryNode createRootHistoryNode(AppTab tab) {
		// A tab without a case below leaves the node null.
		HistoryNode node = null;
		switch (tab) {
		case BEST:
			node = new HistoryNode(HistoryNode.Type.START);
			break;
		case CHECKIN:
			node = new HistoryNode(HistoryNode.Type.CHECKIN_LIST);
			break;
		case FEED:
			node = new HistoryNode(HistoryNode.Type.FEED);
			break;
		case FORUM:
			node = new HistoryNode(HistoryNode.Type.FORUMS);
			break;
		case PROFILE:
			node = new HistoryNode(HistoryNode.Type.MY_PROFILE);
			break;
		}
		return node;
	}
	
	public ViewGroup createContentView(AppTab tab, HistoryNode node, ViewFlipper parent) {
		final ContentViewResolver<?> resolver = getContentViewResolver(tab, node);
		
		// No resolver for the node type gives null, and the caller then leaves the flipper's
		// displayed child unchanged.
		return resolver == null ? null : resolver.getView(node, parent, ctx);
	}
	
	public ContentViewResolver getContentViewResolver(AppTab tab, HistoryNode node) {
		ContentViewResolver<?> resolver = null;
		// The node must be non-null because its type is read directly. A type with no case returns
		// null.
		switch (node.type) {
		case START:
			resolver = new StartViewResolver();
			break;
		case ADD_COMPANY:
			// Form resolvers receive the tab they open in, while list and detail resolvers take no
			// arguments.
			resolver = new AddCompanyFormResolver(tab);
			break;
		case COMPANY:
			resolver = new CompanyDetailsResolver();
			break;
		case LIST:
			resolver = new SearchResultResolver();
			break;
		case CHECKIN_LIST:
			resolver = new CheckinsNearbyResolver();
			break;
		case RUBRICS:
			// The no-arg constructor selects the standalone rubrics layout with a back button, not
			// the inline variant.
			resolver = new YellRubricsViewResolver();
			break;
		case ADD_CHECKIN:
			resolver = new AddCheckinFormResolver(tab);
			break;
		case ADD_PHOTOS:
			resolver = new AddPhotosFormResolver(tab);
			break;
		case ADD_REVIEW:
			resolver = new AddReviewFormResolver(tab);
			break;
		case FORUMS:
			resolver = new ForumsViewResolver();
			break;
		case FORUM_THREAD:
			resolver = new ForumThreadViewResolver();
			break;
		case EVENT:
			resolver = new EventDetailsResolver();
			break;
		case USER_PROFILE:
			resolver = new UserProfileViewResolver();
			break;
		case MY_PROFILE:
			resolver = new MyProfileViewResolver();
			break;
		case FEED:
			resolver = new FeedViewResolver();
			break;
		case CONVERSATION:
			resolver = new MessageListViewResolver();
			break;
		case ADD_MESSAGE:
			resolver = new AddMessageFormResolver(tab);
			break;
		case REPORT_MISTAKE:
			resolver = new CompanyFeedbackFormResolver(tab);
			break;
		case EXTERNAL_LOGIN:
			resolver = new ExtLoginViewResolver();
			break;
		}
		
		return resolver;
	}

}
