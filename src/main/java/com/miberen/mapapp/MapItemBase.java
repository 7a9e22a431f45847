/*
 * Base for map items that must supply a style and a bounding box. Anchor and texts default to
 * null, and priority and the zoom range default to -1, for subclasses to override.
 */
package com.miberen.mapapp;

import geo.BoundingBox;

import android.graphics.Point;

public abstract class MapItemBase {
    public abstract TiledLayerInfo.LoadResult getStyle();

    public abstract BoundingBox getBoundingBox();

    public Point getAnchor() {
        return null;
    }

    public int getPriority() {
        return -1;
    }

    public String getTitle() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    public String getSnippet() {
        return null;
    }

    public int getMinZoom() {
        return -1;
    }

    public int getMaxZoom() {
        return -1;
    }
}
