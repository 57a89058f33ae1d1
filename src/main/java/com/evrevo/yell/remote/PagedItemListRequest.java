/*
 * Loads a ReviewList from a list response, using errorResultOf for error detection. Each item is
 * turned into a Review, with the includeDetails choice from the constructor passed on.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.Review;
import com.evrevo.yell.model.ReviewList;

import org.json.JSONObject;

public class PagedItemListRequest extends FlaggedTask<ReviewList> {

    private final boolean includeDetails;


    public PagedItemListRequest(TaskCallback callback, ApiRequest input, boolean startOnExecute, boolean includeDetails) {
        super(callback, input, startOnExecute);
        this.includeDetails = includeDetails;
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        return errorResultOf(jsonResult);
    }

    @Override
    protected ReviewList parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return ReviewList
     */
    protected ReviewList validateResponse(JSONObject responseData) {
        ReviewList cpl = new ReviewList();
        // A missing "count" reads as 0. Unlike EntityListRequest, items are filled whatever the
        // count is, so a count of 0 does not empty the list.
        cpl.count = responseData.optInt("count");
        ArrayUtils.fillList(cpl.items, responseData, new Converter<JSONObject, Review>() {
            @Override
            public Review apply(JSONObject item) {
                // The second argument is always false. Only the third argument varies, taken from
                // includeDetails.
                return Review.fromJson(item, false, PagedItemListRequest.this.includeDetails);
            }
        });
        return cpl;
    }

}
