/*
 * Shows the signed-in user's messages in a ViewSwitcher, showing child 0 when the adapter is empty
 * and child 1 otherwise. initializeView wires the list adapter, the reload button and the empty
 * label. setupView then either fetches the first page from YellRestApi or fills the list from data
 * it already has. populateView appends a placeholder message with id -1; when that row is bound,
 * the adapter requests the next page. Tapping a message pushes a CONVERSATION history node
 * carrying the message id.
 */
package com.evrevo.yell.view;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.HistoryNode;
import com.evrevo.yell.model.UserMessage;
import com.evrevo.yell.model.UserMessageResult;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.AbstractUserMessagesAdapter;

public class UserMessagesViewResolver extends ContentViewResolver<UserMessageResult> implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	protected UserMessagesViewResolver() {
		super(R.id.user_messages_layout, R.layout.user_messages_view);
	}

	@Override
	public void initializeView(ViewGroup view) {
		final YellActivity app = Util.app(view);

		initializeListView(R.id.messages_list, view, new UserMessagesAdapter(app), this, false);
		view.findViewById(R.id.btn_empty_reload).setOnClickListener(this);
		setText(app.getString(R.string.no_messages), view, R.id.common_empty_label);
	}

	@Override
	public void setupView(ViewGroup view, Bundle state, UserMessageResult data) {
		// Null data means nothing has been loaded for this view yet, so the first page is
		// requested; otherwise the given result is shown without a network call.
		if (data == null) {
			loadMessages(view);
		} else {
			populateView(data, view, false);
		}
	}

	@Override
	public void populateView(UserMessageResult result, ViewGroup view, boolean append) {
		final ListView lv = (ListView) view.findViewById(R.id.messages_list);
		final UserMessagesAdapter adapter = (UserMessagesAdapter) lv.getAdapter();

		// placeholder item that triggers loading of the next page
		final UserMessage msg = new UserMessage();
		// UserRemarksAdapter treats id -1 as the "load more" row: it inflates need_more_item for
		// it and calls loadMore when it is bound.
		msg.id = -1L;
		populateListResult(result, adapter, msg, !append);
        ((ViewSwitcher) view).setDisplayedChild(adapter.isEmpty() ? 0 : 1);
	}

	@Override
	public void onClick(View btn) {
		loadMessages(getContentView(btn));
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		final UserMessage msg = (UserMessage) adapterView.getItemAtPosition(position);
		if (msg != null) {
			final HistoryNode node = new HistoryNode(HistoryNode.Type.CONVERSATION);
			// The message id travels to the pushed conversation screen in the node state under
			// this key.
			node.state.putLong("conversationId", msg.id);
			Util.app(adapterView).pushView(node);
		}
	}

	private void loadMessages(ViewGroup view) {
        final ListView lv = (ListView) view.findViewById(R.id.messages_list);
        final UserMessagesAdapter adapter = (UserMessagesAdapter) lv.getAdapter();
        // Clearing first drops old rows and the old placeholder, so the reload starts at skip 0.
        // Child 1 is shown during the load so the empty state does not flash.
        adapter.clear();
        ((ViewSwitcher) view).setDisplayedChild(1);
        YellRestApi.getInstance().loadMyMessages(this, view, 0);		
	}
	
	private static class UserMessagesAdapter extends AbstractUserMessagesAdapter {

		private UserMessagesAdapter(YellActivity context) {
			super(context, R.layout.message_list_item, R.id.message_text, false);
		}

		@Override
		protected void fillView(UserMessage item, View v) {
			setText(v, R.id.receiver_name, item.user.name);
		}

		@Override
		protected void doLoadMore(UserMessage item, ViewGroup parent, int skip) {
			// The adapter is static and holds no resolver, so it creates a fresh one and finds the
			// enclosing user_messages_layout from the list row. The skip comes from loadMore as
			// count minus the placeholder.
			YellRestApi.getInstance().loadMyMessages(new UserMessagesViewResolver(), Util.findParentById(parent, R.id.user_messages_layout), skip);
		}
		

	}
}
