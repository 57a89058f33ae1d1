/*
 * Base receiver that holds its fragment weakly and forwards each broadcast to handleBroadcast
 * together with that fragment. It drops broadcasts whose intent is null and those arriving once
 * the fragment can no longer be reached.
 */
package com.evrevo.yell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrevo.yell.fragment.BaseFragment;

import java.lang.ref.WeakReference;

public abstract class FragmentBroadcastReceiver<F extends BaseFragment> extends BroadcastReceiver {

    private final WeakReference<F> fragmentRef;

    protected FragmentBroadcastReceiver(F fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Called only with a non-null intent and a fragment that is still referenced.
     */
    protected abstract void handleBroadcast(Intent intent, F fragment);

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final F fragment = fragmentRef.get();
            if (fragment != null) {
                handleBroadcast(intent, fragment);
            }
        }
    }
}
