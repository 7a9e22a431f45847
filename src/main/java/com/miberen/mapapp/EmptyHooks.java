/*
 * Provides an init hook whose body does nothing; a call returns at once.
 */
package com.miberen.mapapp;

public abstract class EmptyHooks {

    public static void init() {
        // Intentionally empty.
    }
}
