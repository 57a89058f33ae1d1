/*
 * Routes a loaded profile page to one of three outcomes. A null result becomes a load error. An
 * empty page becomes an error whose message depends on whether the profile belongs to the
 * signed-in user. A non-empty page goes on to the parent handler. Subclasses supply the two
 * message ids.
 */
package com.evrevo.yell.fragment.profile;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.PagedList;

abstract class AbstractProfileLoadFragment<D extends PagedList<T>, T> extends ProfileListFragment<D, T> {

    @Override
    public void onRequestSuccess(Object data) {
        D result = (D) data;
        if (result == null) {
            onRequestError(TaskError.LOAD_ERROR);
        } else if (result.items.isEmpty()) {
            boolean ownProfile = getAppSession().isCurrentUser(getUserId());
            int messageId = ownProfile ? getOwnEmptyRes() : getOtherEmptyRes();
            TaskError error = new TaskError(messageId);
            onRequestError(error);
        } else {
            super.onRequestSuccess(result);
        }
    }

    @Override
    protected void showData(Object data) {
        addItem((D) data);
    }

    protected abstract int getOwnEmptyRes();

    protected abstract int getOtherEmptyRes();
}
