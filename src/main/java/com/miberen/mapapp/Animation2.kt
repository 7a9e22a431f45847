package com.miberen.mapapp

import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator

/**
 * A map animation from a start to an end value over [duration] ms. The view calls [onTime] with the
 * time since the start on each frame; the last frame gets exactly [duration], so a subclass reaches
 * its end value (it updates while the time is below [getEndTime]).
 */
abstract class Animation2(private val duration: Long, private val startValue: Any, private val endValue: Any) {

    private var view: ScreenTileMapView2? = null
    private var interpolator: Interpolator = AccelerateDecelerateInterpolator()

    fun getDuration(): Long = duration

    fun getEndTime(): Long = duration + 1

    fun getStartValue(): Any = startValue

    fun getEndValue(): Any = endValue

    fun getInterpolator(): Interpolator = interpolator

    fun setInterpolator(interpolator: Interpolator) {
        this.interpolator = interpolator
    }

    fun getView(): ScreenTileMapView2? = view

    fun getMapView(): ScreenTileMapView2? = view

    fun attach(view: ScreenTileMapView2?) {
        this.view = view
    }

    abstract fun onTime(curTime: Long)
}
