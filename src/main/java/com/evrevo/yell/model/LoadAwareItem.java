/*
 * An item whose loading state list code can read and set, identified by its id; implementers must
 * be Serializable.
 */
package com.evrevo.yell.model;

import java.io.Serializable;

public interface LoadAwareItem extends Serializable {
    long getId();
    boolean isLoading();
    void setLoading(boolean loading);
}
