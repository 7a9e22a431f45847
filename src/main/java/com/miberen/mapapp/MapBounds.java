/*
 * Holds four fixed bounding boxes and hands them out through static getters.
 */
package com.miberen.mapapp;

import geo.BoundingBox;

public abstract class MapBounds {

    private static final BoundingBox boundsPacificEast = new BoundingBox(
            -8, 204, -53, 165
    );

    private static final BoundingBox boundsPacificWest = new BoundingBox(
            -33, 185, -53, 163
    );

    /**
     * This is the only box that is also public as a field.
     */
    public static final BoundingBox boundsPacificCenter = new BoundingBox(
            -8, 180, -53, 165
    );
    /**
     * The last argument, 0 - 180, is simply -180.
     */
    private static final BoundingBox boundsPacificWide = new BoundingBox(
            -8, -156, -53, 0 - 180
    );

    /**
     * Returns the shared instance itself on every call; no copy is made.
     */
    public static final BoundingBox getBoundsPacificEast() {
        return boundsPacificEast;
    }

    public static final BoundingBox getBoundsPacificWest() {
        return boundsPacificWest;
    }

    public static final BoundingBox getBoundsPacificCenter() {
        return boundsPacificCenter;
    }

    public static final BoundingBox getBoundsPacificWide() {
        return boundsPacificWide;
    }

}
