/*
 * Result of adding photos: how many, plus the id and kind (company or review) of what received
 * them.
 */
package com.evrevo.yell.model;

public class AddPhotosResult extends AddToCompanyResult {
    public int count;
    public long targetId;
    public Type targetType;

    public static enum Type {
        COMPANY, REVIEW;
    }
}
