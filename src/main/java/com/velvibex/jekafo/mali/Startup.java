/*
 * init returns true on its first call and false on every later one.
 */
package com.velvibex.jekafo.mali;

/** Startup step run once from the application. */
final class Startup {

    private static boolean initialized;

    static boolean init() {
        final boolean first = !initialized;
        initialized = true;
        return first;
    }
}
