package com.miberen.mapapp

private class ApplyLayerOpacityContinuation(
    private val activity: MapActivity,
    private val layer: TiledMapLayer,
    private val opacity: Float
) {
    suspend operator fun invoke() {
        // The opacity is keyed by the layer's timestamp.
        activity.layerManager.setOpacity(layer.getTimestamp(), opacity)
    }
}
