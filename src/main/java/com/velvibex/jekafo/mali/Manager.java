/*
 * Keeps a single Manager in a nested holder class, so the instance is created when Default is
 * first used.
 */
package com.velvibex.jekafo.mali;

/** The app's manager, one instance created at startup. */
final class Manager {

    static final class Default {
        static final Manager INSTANCE = new Manager();
    }
}
