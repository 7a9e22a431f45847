/*
 * Describes a tile-cache overlay whose PNG tiles are fetched by URL from a remote tile service.
 * The constructor registers the layer's name resource and cache identifier and marks it as an
 * overlay. The layer reports a world-wide bounding box and supplies annotation text through
 * createLayerConfig.
 */
package com.miberen.mapapp;

import android.content.Context;

import geo.BoundingBox;
import com.miberen.nzmaps.free.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * NZ parcel bounds overlay
 */

public final class ParcelBoundsOverlay extends TileCacheLayerInfo {

    private BoundingBox bounds;

    public ParcelBoundsOverlay() {
        super(R.string.overlay_parcel_bounds, "NZParcelBounds", ".png", 19, "nz_opb", null, 32, null);
        setLayerMode(1);
        setOverlay(true);

        // The world box set here is what getBounds returns, and nothing in this class changes it
        // after construction.
        bounds = BoundingBoxes.world();
    }

    @Override
    public BoundingBox getBounds() {
        return bounds;
    }

    @Override
    public TiledMapLayer.Options createLayerConfig(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // The context is only null-checked; the options depend on the overlay's annotation string
        // and nothing else.
        return new TiledMapLayer.Options(R.string.anno_overlay_parcel_bounds, false, 2, null);
    }

    @Override
    protected TileSources.TileSourceConfig createTileSource() {
        return new TileSources.TileSourceConfig("http://tiles-a.data-cdn.linz.govt.nz/services;key=YOUR_LINZ_API_KEY/tiles/v4/set=4769/EPSG:3857/", ".png");
    }
}
