/*
 * Single-method contract for anything that can be told to refresh.
 */
package com.miberen.mapapp;

public interface Refreshable {
    void refresh();
}
