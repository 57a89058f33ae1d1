/*
 * Base for a page of results: a total count and a list that starts empty and is never replaced, so
 * it is never null.
 */
package com.evrevo.yell.model;

import java.util.ArrayList;
import java.util.List;

public abstract class ListResult<T> {
    public int total;
    public final List<T> list = new ArrayList<T>();
}
