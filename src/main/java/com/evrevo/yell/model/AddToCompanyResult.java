/*
 * Package-private base for add results, holding the company id and name and the user id that its
 * subclasses share.
 */
package com.evrevo.yell.model;

abstract class AddToCompanyResult {
    public long companyId;
    public long userId;
    public String companyName;
}
