/*
 * Describes a tile cache layer with its own projection and the default projection as its legacy
 * projection. Tile availability is the union of two tile sets from NzProjections, checked one
 * after the other. The layer also supplies its config and a two-part tile address template.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.projection.Projection;
import com.miberen.nzmaps.free.R;

public final class NZTopo50TCInfo extends TileCacheLayerInfo {

    private Projection legacyProjection = Projection.Companion.getDefault();

    private final Projection projection = NzProjections.getProjection();

    public NZTopo50TCInfo() {
        super(
                R.string.layername_nz_topo50_linz,
                "NZTopo50Linz",
                ".atlp",
                20,
                "nz_tp50l",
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
        return new TiledMapLayer.Config(R.string.anno_nz_topo50_linz, false, 2, null);
    }

    @Override
    public boolean isTileAvailable(long tileX, long tileY, int zoom) {
        // Set A is checked first, and set B is consulted only when the tile is not in A.
        if (this.isTileAvailableIn(NzProjections.getTileSetA(), tileX, tileY, zoom)) {
            return true;
        } else {
            // For example, a tile missing from A but present in B gives true, and a tile in
            // neither gives false.
            return this.isTileAvailableIn(NzProjections.getTileSetB(), tileX, tileY, zoom);
        }
    }

    @Override
    protected TileUrl.Parts createTileUrlTemplate() {
        // The template has two fixed parts, a prefix and a suffix.
        return new TileUrl.Parts(
                "http://tiles-a.data-cdn.linz.govt.nz/services;key=YOUR_API_KEY/tiles/v4/layer=50767/EPSG:3857/",
                ".png"
        );
    }
}
