/*
 * Loads a UserList from a list response. Error detection uses errorResultOf, "count" gives the
 * total, and each item object becomes a User through User.parse.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.i.Converter;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.user.User;
import com.evrevo.yell.model.user.UserList;

import org.json.JSONObject;

public class UserListRequest extends ApiLoaderTask<UserList> {

    public UserListRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        return errorResultOf(jsonResult);
    }

    @Override
    protected UserList parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * @param responseData : JSONObject
     * @return UserList
     */
    protected UserList validateResponse(JSONObject responseData) {
        UserList cpl = new UserList();
        // A missing "count" reads as 0. Items are filled regardless of the count, so count and the
        // number of parsed items can differ.
        cpl.count = responseData.optInt("count");
        ArrayUtils.fillList(cpl.items, responseData, new Converter<JSONObject, User>() {
            @Override
            public User apply(JSONObject item) {
                return User.parse(item);
            }
        });
        return cpl;
    }

}
