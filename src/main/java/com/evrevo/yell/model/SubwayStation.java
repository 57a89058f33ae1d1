package com.evrevo.yell.model;

/**
 * A metro station.
 */
public class SubwayStation extends NamedEntity {
}
