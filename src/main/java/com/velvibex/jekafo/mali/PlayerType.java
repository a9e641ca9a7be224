/*
 * A one-value enum, so STREAM is the only player type there is.
 */
package com.velvibex.jekafo.mali;

/** How the audio screens play their tracks. */
enum PlayerType {
    STREAM
}
