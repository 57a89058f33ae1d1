/*
 * One-method callback mapping an argument of type K to a result of type V.
 */
package com.evrevo.yell;

public interface Callback<K,V> {

    public V execute(K argument);
}
