/*
 * Adapts UserMessage rows to the user-remark list: the author comes from the message's user field
 * and the row text from its text field. Subclasses still supply fillView and doLoadMore.
 */
package com.evrevo.yell.view.adapter;

import com.evrevo.yell.YellActivity;
import com.evrevo.yell.model.User;
import com.evrevo.yell.model.UserMessage;

public abstract class AbstractUserMessagesAdapter extends UserRemarksAdapter<UserMessage> {

    /**
     * cUser decides whether tapping the avatar opens the sender's profile.
     */
    protected AbstractUserMessagesAdapter(YellActivity context, int layoutId, int textId, boolean cUser) {
        super(context, layoutId, textId, cUser);
    }

    @Override
    protected User getUserFromItem(UserMessage item) {
        return item.user;
    }

    @Override
    protected String getTextFromItem(UserMessage item) {
        return item.text;
    }
}
