/*
 * Shared static maximum bitmap size; both values stay 0 until something stores them.
 */
package com.velvibex.jekafo.mali;

/** The largest bitmap size the hardware canvas draws, once read; 0 until then. */
final class TextureSize {
    static int maxWidth;
    static int maxHeight;
}
