/*
 * Paged list of CompanyComment items, with no members of its own.
 */
package com.evrevo.yell.model;

public class CommentList extends PagedList<CompanyComment> {
}
