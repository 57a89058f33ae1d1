/*
 * Page of messages with the sender and receiver ids.
 */
package com.evrevo.yell.model;

public class UserMessageResult extends ListResult<UserMessage> {
    public long senderId;
    public long receiverId;
}
