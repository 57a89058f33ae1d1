/*
 * Marker interface: an ApiContext is a RequestListener that adds no members.
 */
package com.evrevo.yell.remote;

public interface ApiContext extends RequestListener {
}
