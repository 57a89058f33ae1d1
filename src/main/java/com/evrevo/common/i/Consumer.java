/*
 * Callback interface that receives a single result value through onResult.
 */
package com.evrevo.common.i;

public interface Consumer<T> {

    void onResult(T result);
}
