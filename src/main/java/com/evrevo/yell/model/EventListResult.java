/*
 * Page of events with the edition id it was fetched for.
 */
package com.evrevo.yell.model;

public class EventListResult extends ListResult<YellEvent> {
    public long editionId;
}
