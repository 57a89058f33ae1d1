/*
 * Base for image tasks keyed by a source string. All of them share one static ThreadPoolExecutor
 * with an unbounded queue. Each task gets a decoder helper from createDecoder.
 */
package com.evrevo.common.image;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

abstract class DecodeTask<R, T, D extends BaseBitmapDecoder<? extends DecodeTask>>
        extends ImageTask<R, T> {

    private static final Executor executor = new ThreadPoolExecutor(1, 2, 500L,
            TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    private final String key;
    private D helper;

    protected DecodeTask(R holder, String key) {
        super(holder);
        this.key = key;
    }

    @Override
    protected final Executor getExecutor() {
        return executor;
    }

    /**
     * ************ For inner purpose ***********
     */

    protected abstract D createDecoder();

    /**
     * ************ ACCESSORS *******************
     */

    protected final String getKey() {
        return key;
    }

    protected final D getHelper() {
        // The decoder is created on first use and then reused for the rest of this task's life.
        if (helper == null) helper = createDecoder();
        return helper;
    }
}
