/*
 * Base entity that holds just an id and a title string.
 */
package com.evrevo.yell.model;

public abstract class SimpleEntity {

    public long id;
    public String title;
}
