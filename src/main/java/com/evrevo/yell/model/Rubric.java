/*
 * Named category with an optional parent id and child categories; everyting() gives one with id -1
 * and no name.
 */
package com.evrevo.yell.model;

import java.util.ArrayList;

public class Rubric extends NamedEntity {
    public Long parentId;
    public ArrayList<Rubric> subrubrics;

    public static Rubric everyting() {
        final Rubric r = new Rubric();
        r.id = -1;
        return r;
    }
}
