/*
 * A check-in by a user at the given company.
 */
package com.evrevo.yell.model;

public class UserCheckin extends AbstractUserRemark {
    public CompanyShort company;
}
