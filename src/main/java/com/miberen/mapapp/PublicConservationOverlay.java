/*
 * Describes a semi-transparent overlay whose tiles are fetched from a WMS map server. The layer
 * keeps a fixed bounding box and shows one text item, the overlay's own name. TileCacheLayerInfo
 * drives these through getBounds, getOverlayItems and createTileSource.
 */
package com.miberen.mapapp;

import android.content.Context;

import geo.BoundingBox;
import com.miberen.mapapp.wms.WmsLayerSource;
import com.miberen.mapapp.wms.WmsTileSource;
import com.miberen.mapapp.wms.WmsVersion;
import com.miberen.nzmaps.free.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * The public conservation overlay.
 */

public final class PublicConservationOverlay extends TileCacheLayerInfo {

    /**
     * Fixed box assigned to bounds in the constructor; getBounds reports it unchanged.
     */
    private final BoundingBox defaultBounds = new BoundingBox(-29.0303, 179.068, -52.6209, -179.149);

    private BoundingBox bounds;

    public PublicConservationOverlay() {
        super(R.string.overlay_public_conservation, "DocPubConservation", ".png", 18, "nz_pcnso", null, 32, null);

        setOverlay(true);
        setOpacity(71.0F);

        bounds = defaultBounds;
    }

    @Override
    public BoundingBox getBounds() {
        return bounds;
    }

    @Override
    public MapItem[] getOverlayItems(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Returns exactly one overlay item, a text item holding the same localized title the layer
        // is registered under.
        return new MapItem[]{new MapItem.TextItem(ctx.getString(R.string.overlay_public_conservation), null, 2, null)};
    }

    @Override
    protected WmsTileSource createTileSource() {
        // Builds a WMS 1.1.1 source that requests the named conservation-areas layer as image/png
        // from the given mapserver map file.
        return new WmsTileSource(new WmsLayerSource(WmsVersion.V1_1_1, "http://maps.example/cgi-bin/mapserv?map=/var/mapfiles/nz/nz_public_conservation_areas.map", 900913, "doc-public-conservation-areas", "image/png", null, 32, null));
    }
}
