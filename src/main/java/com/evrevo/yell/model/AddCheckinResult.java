/*
 * Result of adding a check-in to a company: whether it succeeded and a link string, on top of the
 * shared company and user fields.
 */
package com.evrevo.yell.model;

public class AddCheckinResult extends AddToCompanyResult {

    public boolean success;
    public String link;
}
