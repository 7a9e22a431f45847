package com.miberen.mapapp

/** Map animations that run together; the set ends with its longest member. */
class AnimationSet {

    val animations = ArrayList<Animation2>()

    val duration: Long get() = animations.maxOfOrNull { it.getDuration() } ?: 0L

    fun attach(view: ScreenTileMapView2?) = animations.forEach { it.attach(view) }

    /** Runs one frame at [elapsed] ms after the start; false once every animation is done. */
    fun onTime(elapsed: Long): Boolean {
        for (a in animations) a.onTime(minOf(elapsed, a.getDuration()))
        return elapsed < duration
    }
}
