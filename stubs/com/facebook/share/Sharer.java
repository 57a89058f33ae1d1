// Stand-in for the Facebook SDK 4.x (com.facebook.share.Sharer) and its share result, which tells
// only that the share was made.
package com.facebook.share;

public interface Sharer {

    final class Result {
    }
}
