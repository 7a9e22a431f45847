/*
 * Start and stop notifications for an object tied to a lifecycle.
 */
package com.miberen.mapapp;

public interface LifecycleListener {

    void onStart();

    void onStop();
}
