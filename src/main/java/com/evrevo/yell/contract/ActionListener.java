/*
 * Callback with no arguments that a caller invokes to signal an action.
 */
package com.evrevo.yell.contract;

public interface ActionListener {
    void onAction();
}
