/*
 * Named entity for a district, created when search suggestions are parsed.
 */
package com.evrevo.yell.model;

public class District extends NamedEntity
{
}
