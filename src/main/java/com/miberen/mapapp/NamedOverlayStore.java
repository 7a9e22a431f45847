/*
 * Registers cached tiles under names and can clear them all.
 */
package com.miberen.mapapp;

public interface NamedOverlayStore {

    void register(String name, CachedTile overlay);

    void clear();
}
