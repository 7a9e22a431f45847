package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** Zoom-in and zoom-out buttons around a label showing the zoom level. */
class SMZoomControls @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    enum class ButtonType(val sizeDp: Float) { Normal(40f), Large(56f) }

    interface OnZoomClickListener {
        fun onZoomIn()

        fun onZoomOut()

        fun onZoomLevelClick() {}

        /** A long press on the zoom level; true if handled. */
        fun onZoomLevelLongClick(): Boolean = false
    }

    private val zoomIn = Button(ctx).apply { text = "+" }
    private val zoomOut = Button(ctx).apply { text = "\u2212" }
    private val level = TextView(ctx).apply { gravity = Gravity.CENTER }
    private var listener: OnZoomClickListener? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(zoomIn)
        addView(level)
        addView(zoomOut)
        setType(ButtonType.Normal)
        zoomIn.setOnClickListener { listener?.onZoomIn() }
        zoomOut.setOnClickListener { listener?.onZoomOut() }
        level.setOnClickListener { listener?.onZoomLevelClick() }
        level.setOnLongClickListener { listener?.onZoomLevelLongClick() ?: false }
    }

    fun setOnZoomClickListener(l: OnZoomClickListener?) {
        listener = l
    }

    fun setType(type: ButtonType) {
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, type.sizeDp, resources.displayMetrics).toInt()
        for (b in arrayOf(zoomIn, zoomOut)) b.layoutParams = LayoutParams(px, px)
    }

    fun setIsZoomInEnabled(enabled: Boolean) {
        zoomIn.isEnabled = enabled
    }

    fun setIsZoomOutEnabled(enabled: Boolean) {
        zoomOut.isEnabled = enabled
    }

    fun setZoomLevel(zoom: Int) {
        level.text = zoom.toString()
    }
}
