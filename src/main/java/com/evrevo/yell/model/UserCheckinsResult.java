/*
 * Page of a user's check-ins.
 */
package com.evrevo.yell.model;

public class UserCheckinsResult extends ListResult<UserCheckin> {
}
