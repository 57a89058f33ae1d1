package com.evrevo.yell.model;

/**
 * A metro station.
 */
public class Metro2 extends NamedEntity {
}
