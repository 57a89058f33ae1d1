package com.evrevo.common.image;

import android.content.Context;

/**
 * The receiver of a LoadTask result; its context serves the decoding.
 */
public interface LoaderCallback {

    Context getContext();
}
