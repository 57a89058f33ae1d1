package com.evrevo.common.i;

/**
 * Marker interface.
 */
public interface Tag {
}
