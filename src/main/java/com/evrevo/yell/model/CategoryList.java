/*
 * Paged list of parsed Category items, with no members of its own.
 */
package com.evrevo.yell.model;

public class CategoryList extends PagedList<Category> {
}
