/*
 * Plain list of forum sections, with no members of its own.
 */
package com.evrevo.yell.model;

import java.util.ArrayList;

public class Forums extends ArrayList<ForumSection> {
}
