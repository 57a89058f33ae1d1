/*
 * Declares an empty class with no members or behaviour.
 */
package com.evrevo.yell.view.user;

public class UserSettingsViewResolver {
}
