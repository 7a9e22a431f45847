/*
 * Receives a change notice carrying a tile size in pixels and a tile descriptor.
 */
package com.miberen.mapapp;

public interface OverlayListener {

    void notifyChanged(int tileSizePX, TileDescriptor currentPos);
}
