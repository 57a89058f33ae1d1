/*
 * Source of reviews looked up by id, with a separate refresh request.
 */
package com.evrevo.yell.contract;

import com.evrevo.yell.model.Review;

public interface ReviewProvider {
    void refresh();
    Review getReview(long reviewId);
}
