/*
 * Describes a tile cache layer that does not override getProjection, so the projection comes from
 * TileCacheLayerInfo, while the legacy projection is the default one. Its layer config and legend
 * are defined here.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.projection.Projection;
import com.miberen.nzmaps.free.R;

public final class NZRNCTileCacheInfo extends TileCacheLayerInfo {

    private Projection legacyProjection = Projection.Companion.getDefault();

    public NZRNCTileCacheInfo() {
        super(
                R.string.layername_nz_mariner,
                "NzRNC",
                ".jpg",
                18,
                "nzrnc",
                null,
                32,
                null);
    }

    @Override
    public Projection getLegacyProjection() {
        return this.legacyProjection;
    }

    @Override
    public TiledMapLayer.Config getLayerInfo(Context ctx) {
        // A new config is built on every call, and getLegends calls this again.
        return new TiledMapLayer.Config(R.string.anno_nz_rnc, false, 2, null);
    }

    @Override
    public Legend.Item[] getLegends(Context ctx) {
        // A single legend entry built from this layer's own config, so the legend and the layer
        // config show the same annotation.
        return new Legend.Item[]{
                new Legend.Item(
                        getLayerInfo(ctx),
                        null,
                        2,
                        null)
        };
    }
}
