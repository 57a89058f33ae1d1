/*
 * Supplies a Bundle that describes the implementer's current state.
 */
package com.evrevo.yell.contract;

import android.os.Bundle;

public interface StateHolder {
    Bundle getState();
}
