package com.evrevo.yell.rest;

import android.view.ViewGroup;

import com.evrevo.yell.ContentViewPopulator;
import com.evrevo.yell.R;
import com.evrevo.yell.model.AppUser;
import com.evrevo.yell.model.TaskError;
import com.evrevo.yell.model.user.UserType;

import org.json.JSONObject;

/**
 * Logs a user in (user/auth). An e-mail the server doesn't know gives an AppUser with id -1000
 * and that e-mail as its username, so the login form can offer to register it.
 */
public class UserAuthRequest extends RestApiRequest<AppUser> {

    private String password;

    public UserAuthRequest(ContentViewPopulator<AppUser> populator, ViewGroup target) {
        super(populator, target, false);
    }

    @Override
    protected JSONObject requestApi(ApiCall data) {
        // The reply doesn't repeat the password, so it is kept from the call.
        password = data.getParams().get("password");
        return super.requestApi(data);
    }

    @Override
    protected TaskError assertResultInternal(JSONObject json) {
        if (json.optBoolean("no_user"))
            return null;
        return isMalformedNamedEntity(json) || isNull(json, "token") ? new TaskError(R.string.auth_failed) : null;
    }

    @Override
    protected AppUser getResultFromSource(JSONObject source) {
        final AppUser user;
        if (source.optBoolean("no_user")) {
            user = new AppUser(UserType.YELL, -1000);
        } else {
            user = new AppUser(UserType.fromType(source.optInt("user_service")), source.optLong("id"));
            user.fillWithJson(source);
            user.token = source.optString("token");
            user.password = password;
            user.externalId = getTrimmed(source, "user_ext_id");
        }
        user.username = getTrimmed(source, "user_name");
        return user;
    }
}
