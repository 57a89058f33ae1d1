/*
 * Named forum section built from its id and name.
 */
package com.evrevo.yell.model;

public class ForumSection extends NamedEntity {
    public ForumSection(final long id, final String name) {
        this.id = id;
        this.name = name;
    }
}
