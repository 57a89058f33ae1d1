/*
 * A PagedList specialized to User items, with no members of its own.
 */
package com.evrevo.yell.model.user;

import com.evrevo.yell.model.PagedList;

public class UserList extends PagedList<User> {
}
