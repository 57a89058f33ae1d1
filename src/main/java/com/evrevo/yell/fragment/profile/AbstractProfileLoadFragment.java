package com.evrevo.yell.fragment.profile;

import com.evrevo.common.task.TaskError;
import com.evrevo.yell.model.PagedList;

/**
 * Base for paged profile lists. It turns an empty page into an error whose message depends on
 * whose profile is shown.
 */
abstract class AbstractProfileLoadFragment<D extends PagedList<T>, T> extends ProfileListFragment<D, T> {

    @Override
    public void onSuccess3(Object data) {
        D result = (D) data;
        // Null data is a load failure, while an empty list is a normal "nothing here" result.
        if (result == null) {
            onError2(TaskError.LOAD_ERROR);
        } else if (result.items.isEmpty()) {
            // Own profile gets getOwnEmptyRes and anyone else gets getOtherEmptyRes.
            boolean ownProfile = getAppSession().isCurrentUser(getUserId());
            int messageId = ownProfile ? getOwnEmptyRes() : getOtherEmptyRes();
            TaskError error = new TaskError(messageId);
            onError2(error);
        } else {
            super.onSuccess3(result);
        }
    }

    @Override
    protected void showData(Object data) {
        addItem((D) data);
    }

    protected abstract int getOwnEmptyRes();

    protected abstract int getOtherEmptyRes();
}
