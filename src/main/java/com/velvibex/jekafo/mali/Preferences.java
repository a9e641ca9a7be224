/*
 * Holds one shared Preferences instance, created when Holder is first initialized.
 */
package com.velvibex.jekafo.mali;

/** The app's preferences, one instance created at startup. */
final class Preferences {

    static final class Holder {
        static final Preferences INSTANCE = new Preferences();
    }
}
