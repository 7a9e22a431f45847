package app.util

/** Implemented by a layer part that can explain the layer's map symbols. */
interface LegendInfo
