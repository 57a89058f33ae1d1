/*
 * Callback with no result: subclasses implement exec, and the final execute always returns null.
 */
package com.evrevo.yell;

public abstract class SimpleCallback<T> implements Callback<T,Void>{

    @Override
    public final Void execute(T pArg) {
        exec(pArg);
        return null;
    }

    protected abstract void exec(T pArg);
}
