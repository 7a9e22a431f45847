/*
 * Describes a raster tile cache layer. The constructor passes the name resource, cache id, file
 * suffix and size values to the base class. The layer uses its own projection from NzProjections
 * and keeps the default projection as its legacy projection. Its layer config and tile address
 * template come from the two overrides.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.projection.Projection;
import com.miberen.nzmaps.free.R;

public final class NZAerialTileCacheInfo extends TileCacheLayerInfo {

    /**
     * The default projection is kept so data made under the older projection can still be handled.
     */
    private Projection legacyProjection = Projection.Companion.getDefault();

    private final Projection projection = NzProjections.getProjection();

    public NZAerialTileCacheInfo() {
        super(
                R.string.layername_linz_aerial_imagery_basemap,
                "NzAerial",
                ".png",
                20,
                "nzaer2",
                null,
                32,
                null);
    }

    @Override
    public Projection getProjection() {
        return this.projection;
    }

    @Override
    public Projection getLegacyProjection() {
        return this.legacyProjection;
    }

    @Override
    public TiledMapLayer.Config getLayerInfo(Context ctx) {
        // A new config object is built on each call; the context is not used.
        return new TiledMapLayer.Config(R.string.anno_nz_linz_aerial_img_basemap, false, 2, null);
    }

    @Override
    protected TileUrl.Parts createTileUrlTemplate() {
        // The template has two fixed parts, a prefix and a suffix.
        return new TileUrl.Parts(
                "https://basemaps.linz.govt.nz/v1/tiles/aerial/3857/",
                ".png?api=YOUR_API_KEY"
        );
    }
}
