/*
 * Page of a user's reviews.
 */
package com.evrevo.yell.model;

public class UserReviewsResult extends ListResult<Review> {
}
