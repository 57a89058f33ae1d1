/*
 * Shows one conversation's messages in a list and sends replies to the other party. setupView with
 * no data clears the list and loads the conversation from offset 0, otherwise it shows the given
 * result. populateView tags the content view with the other party's id, which sendComment then
 * uses as the "to" parameter. A sent message comes back through AddedMessagePopulator and is
 * inserted at the top, and the adapter's doLoadMore fetches further pages with a skip offset.
 */
package com.evrevo.yell.view;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.Util;
import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.AppUser;
import com.evrevo.yell.model.UserMessage;
import com.evrevo.yell.model.UserMessageResult;
import com.evrevo.yell.rest.ApiCall;
import com.evrevo.yell.rest.ApiMethod;
import com.evrevo.yell.rest.YellRestApi;
import com.evrevo.yell.view.adapter.AbstractUserMessagesAdapter;

import java.util.Map;

public class MessageListViewResolver extends CommentedViewResolver<UserMessageResult> {

    public MessageListViewResolver() {
        super(R.id.conversation_layout, R.layout.conversation_view, R.id.add_conv_message);
    }

    @Override
    protected void initViewInternal(ViewGroup view) {
        initBackButton(view, R.id.back_to_messages);
        initializeListView(R.id.conv_messages, view, new UserConversationAdapter(Util.app(view)), null, false);
    }

    @Override
    public void setupView(ViewGroup view, Bundle args, UserMessageResult data) {
        super.setupView(view, args, data);
        if (data == null) {
            ListView lv = (ListView) view.findViewById(R.id.conv_messages);
            ((UserConversationAdapter) lv.getAdapter()).clear();
            YellRestApi.getInstance().loadConversation(args.getLong("conversationId"), this, view, 0);
        } else
            populateView(data, view,false);
    }

    @Override
    public void populateView(UserMessageResult result, ViewGroup view, boolean append) {
        ListView lv = (ListView) view.findViewById(R.id.conv_messages);
        UserConversationAdapter adapter = (UserConversationAdapter)lv.getAdapter();
        YellActivity app = Util.app(view);
        AppUser u = app.U().getUser();
        if (u != null) {
            // the tag holds the id of the other party in the conversation
            view.setTag(u.id == result.receiverId ? result.senderId : result.receiverId);
            UserMessage msg = new UserMessage();
            // This id -1 message is passed to populateListResult as the load-more placeholder; the
            // list is replaced unless appending.
            msg.id = -1;
            populateListResult(result, adapter, msg, !append);
        }else
            adapter.clear();
    }

    @Override
    protected void sendComment(Map<String, String> params, View sBtn) {
        ViewGroup contentView = getContentView(sBtn);
        ApiCall call = new ApiCall(ApiMethod.MESSAGE_SEND, params);
        call.addParam("to", "" + Util.getLongFromTag(contentView));
        // The reply is handled by AddedMessagePopulator rather than this resolver, so the list
        // isn't reloaded.
        YellRestApi.getInstance().sendMessage(call, new AddedMessagePopulator(viewId), contentView);
    }

    private static class AddedMessagePopulator extends ContentViewPopulator<UserMessage> {

        private AddedMessagePopulator(int viewId) {
            super(viewId);
        }

        @Override
        public void populateView(UserMessage comment, ViewGroup view, boolean append) {
            final ListView lv = (ListView) view.findViewById(R.id.conv_messages);
            ((UserConversationAdapter) lv.getAdapter()).insert(comment, 0);
            lv.post(new Runnable() {
                @Override
                public void run() {
                    lv.setSelection(0);
                }
            });
        }
    }

    private static class UserConversationAdapter extends AbstractUserMessagesAdapter {

        private UserConversationAdapter(YellActivity context) {
            super(context, R.layout.conversation_list_item, R.id.conv_message_text, true);
        }

        @Override
        protected void fillView(UserMessage item, View v) {
            setText(v, R.id.conv_message_date, DateFormat.format("dd.MM.yyyy H:mm", item.added));
        }

        @Override
        protected void doLoadMore(UserMessage item, ViewGroup parent, int skip) {
            // A fresh resolver delivers the next page into the enclosing conversation_layout,
            // found by walking up from the list.
            YellRestApi.getInstance().loadConversation(item.conversationId, new MessageListViewResolver(),
                    Util.findParentById(parent, R.id.conversation_layout), skip);
        }
    }
}
