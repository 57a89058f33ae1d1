/*
 * A message in a conversation, with its conversation id and whether it opens the conversation.
 */
package com.evrevo.yell.model;

public class UserMessage extends AbstractUserRemark {
    public boolean isOpener;
    public long conversationId;
}
