/*
 * Loads a CommentList from a list response, using errorResultOf for error detection. The "count"
 * field controls whether items are read at all. Each item object becomes a CompanyComment.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.CommentList;
import com.evrevo.yell.model.CompanyComment;

import org.json.JSONObject;

public class EntityListRequest extends FlaggedTask<CommentList> {

    public EntityListRequest(TaskCallback callback, ApiRequest input, boolean startOnExecute) {
        super(callback, input, startOnExecute);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        return errorResultOf(jsonResult);
    }

    @Override
    protected CommentList parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return CommentList
     */
    protected CommentList validateResponse(JSONObject responseData) {
        CommentList commentList = new CommentList();
        // A missing or non-numeric "count" reads as 0.
        commentList.count = responseData.optInt("count");
        // Items are filled only when count is positive. A response with count 0 or no count gives
        // an empty list even if it holds item objects.
        if (commentList.count > 0) {
            ArrayUtils.fillList(commentList.items, responseData, new Converter<JSONObject, CompanyComment>() {
                @Override
                public CompanyComment apply(JSONObject item) {
                    return CompanyComment.fromJson(item);
                }
            });
        }
        return commentList;
    }

}
