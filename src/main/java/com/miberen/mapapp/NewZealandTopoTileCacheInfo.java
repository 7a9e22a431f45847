/*
 * Describes a tile cache layer whose current and legacy projections both come from NzProjections.
 * At low zoom it treats every tile as available, and at higher zoom it looks the tile up in two
 * tile sets. It also provides one file-based legend.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.projection.Projection;
import com.miberen.nzmaps.free.R;

public final class NewZealandTopoTileCacheInfo extends TileCacheLayerInfo {

    private Projection legacyProjection;

    private final Projection projection = NzProjections.getProjection();

    public NewZealandTopoTileCacheInfo() {
        super(
                R.string.layername_nz_topo,
                "AtlTopoNz",
                ".jpg",
                15,
                "atlnz",
                null,
                32,
                null);

        // Set after super returns, so calls made from the base constructor would still see null
        // here.
        this.legacyProjection = NzProjections.getLegacy();
    }

    @Override
    public Projection getProjection() {
        return this.projection;
    }

    @Override
    public Projection getLegacyProjection() {
        return this.legacyProjection;
    }

    /**
     * Zoom levels below 8 skip the lookup entirely; from zoom 8 up, a tile must be in set A or set
     * B.
     */
    @Override
    public boolean isTileAvailable(long tileX, long tileY, int zoom) {

        // For example, zoom 7 returns true for any coordinates, while zoom 8 goes on to check the
        // tile sets.
        if (zoom < 8) {
            return true;
        } else {
            if (this.isTileAvailableIn(NzProjections.getTileSetA(), tileX, tileY, zoom)) {
                return true;
            } else {
                return this.isTileAvailableIn(NzProjections.getTileSetB(), tileX, tileY, zoom);
            }
        }
    }

    @Override
    public Legend.File[] getLegends(Context ctx) {
        // One legend entry made of an HTML page and two image files, all named relative to the
        // legend resources.
        return new Legend.File[]{
                new Legend.File(
                        "legend.html",
                        "topo50-legend.png",
                        "bg_gray_seamless.png")
        };
    }
}
