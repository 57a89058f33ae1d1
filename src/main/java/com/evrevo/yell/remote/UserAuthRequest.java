/*
 * Parses a login response into a NewUser, filling in fields from the ApiRequest parameters that
 * were sent. Errors are checked in a fixed order: first no_user, then an invalid id.
 */
package com.evrevo.yell.remote;

import com.evrevo.common.ArrayUtils;
import com.evrevo.common.task.TaskError;
import com.evrevo.yell.R;
import com.evrevo.yell.model.user.NewUser;
import com.evrevo.yell.model.user.SocialNetwork;
import com.evrevo.yell.model.user.UserSummary;

import org.json.JSONObject;

import java.util.Map;

public class UserAuthRequest extends ApiLoaderTask<NewUser> {

    public UserAuthRequest(RequestListener targetFragment, ApiRequest input) {
        super(targetFragment, input);
    }

    @Override
    protected TaskError checkError(JSONObject jsonResult) {
        // "no_user" is checked first. When present and true, the user gets the no-user-with-email
        // message, even if the id is also invalid. Otherwise UserSummary.isIdInvalid gives
        // AUTH_FAILED, and null means success.
        return !ArrayUtils.isMissing(jsonResult, "no_user") && jsonResult.optBoolean("no_user") ?
                new TaskError(R.string.ru_yell_no_user_with_email) : (UserSummary.isIdInvalid(jsonResult) ? TaskError.AUTH_FAILED : null);
    }

    @Override
    protected NewUser parseData(JSONObject responseData) {
        return validateResponse(responseData);
    }

    /**
     * Obtains {@link NewUser}
     *
     * @param responseData : JSONObject
     * @return NewUser
     */
    protected NewUser validateResponse(JSONObject responseData) {

        NewUser newUser = new NewUser(responseData);

        Map<String, String> multiParams = ((ApiRequest) input).getParams();

        // The request must have carried a numeric "type" parameter. If it is missing or not a
        // number, Integer.parseInt throws, and parsing fails.
        newUser.network = SocialNetwork.fromCode(Integer.parseInt(multiParams.get("type")));

        // For the YELL network, "identity" goes into name and "credential" into photo. For other
        // networks, only "identity" is kept, in statusText.
        if (newUser.network == SocialNetwork.YELL) {
            newUser.name = multiParams.get("identity");
            newUser.photo = multiParams.get("credential");
        } else {
            newUser.statusText = multiParams.get("identity");
        }

        // "paid" takes precedence, so a response with both paid and elite true gives Paid. Neither
        // flag gives Default.
        newUser.accountType = responseData.optBoolean("paid") ? UserSummary.AccountType.Paid :
                (responseData.optBoolean("elite") ? UserSummary.AccountType.Elite : UserSummary.AccountType.Default);
        return newUser;
    }

}
