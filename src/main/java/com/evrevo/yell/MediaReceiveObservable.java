/*
 * A java.util.Observable that also carries the ViewGroup it was created for.
 */
package com.evrevo.yell;

import android.view.ViewGroup;

import java.util.Observable;

public class MediaReceiveObservable extends Observable {
    public final ViewGroup currentView;

    public MediaReceiveObservable(ViewGroup currentView) {
        this.currentView = currentView;
    }
}
