/*
 * Paged list of reviews, with no members beyond those of PagedList.
 */
package com.evrevo.yell.model;

public class ReviewList extends PagedList<Review>
{
}
