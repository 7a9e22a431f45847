package com.miberen.mapapp

private class ApplyLayerOpacityContinuation(
    private val activity: MapActivity,
    private val layer: TiledMapLayer,
    private val opacity: Float
) {
    suspend operator fun invoke() {
        // The opacity is keyed by the layer's timestamp.
        activity.layerManager.setOpacity(layer.timestamp, opacity)
    }
}

/** Stores the opacity of the tiled overlay [layer]; run off the main thread. */
suspend fun MapActivity.applyLayerOpacity(layer: TiledMapLayer, opacity: Float) = ApplyLayerOpacityContinuation(this, layer, opacity)()
