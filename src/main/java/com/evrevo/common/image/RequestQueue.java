package com.evrevo.common.image;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Queue of the image load executor: the latest request is taken first, so the views on screen
 * load before those scrolled away. It accepts every offer.
 */
class RequestQueue extends LinkedBlockingDeque<Runnable> {

    @Override
    public boolean offer(Runnable task) {
        return offerFirst(task);
    }
}
