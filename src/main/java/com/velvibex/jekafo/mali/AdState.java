/*
 * Four int constants, 0 to 3, with no behaviour of their own; callers compare a stored code
 * against them.
 */
package com.velvibex.jekafo.mali;

/** When an interstitial's pending callback runs. */
final class AdState {
    static final int ON_PAUSE_OR_RESUME = 0;
    static final int ON_PAUSE = 1;
    static final int BEFORE_SHOW = 2;
    static final int AFTER_SHOW = 3;
}
