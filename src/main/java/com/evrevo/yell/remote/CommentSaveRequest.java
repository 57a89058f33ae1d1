/*
 * Saves a review comment and returns the parsed ReviewComment. A response that hasKey flags on
 * "id" becomes a comment-save error with its own message.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.model.Review;

import org.json.JSONObject;

public class CommentSaveRequest extends ApiLoaderTask<Review.ReviewComment> {

    public CommentSaveRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        return hasKey(jsonResult, "id") ?
                new TaskError(R.string.ru_yell_comment_save_error) : null;
    }

    /**
     * @param responseData : JSONObject
     * @return ReviewComment
     */
    protected Review.ReviewComment parseComment(JSONObject responseData) {
        // Parsed with no parent Review, so the comment stays detached from any review object.
        Review.ReviewComment comment = Review.parseComment(responseData, (Review) null);
        if (null != comment) {
            // Overwritten with the response's "comments_count", which is 0 when the field is
            // missing. This is skipped when parsing gave null, and null is then returned.
            comment.rank = responseData.optInt("comments_count");
        }
        return comment;
    }

    @Override
    protected Review.ReviewComment parseData(JSONObject responseData) {
        return parseComment(responseData);
    }

}
