/*
 * A user comment on an event; empty() gives one with id -1 bound to the given target id.
 */
package com.evrevo.yell.model;

public class EventComment extends AbstractUserRemark {
    public static EventComment empty(final long targetId) {
        final EventComment c = new EventComment();
        c.id = -1L;
        c.targetId = targetId;
        return c;
    }
}
