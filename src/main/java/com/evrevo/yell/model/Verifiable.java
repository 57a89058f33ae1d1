/*
 * User content that also carries a verified flag.
 */
package com.evrevo.yell.model;

public abstract class Verifiable extends UserContent {
    public boolean verified;
}
