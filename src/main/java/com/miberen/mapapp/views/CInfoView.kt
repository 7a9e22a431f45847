/*
 * Shows live GNSS satellite data on Android 7.0 and later. Attaching to a window registers a
 * GnssStatus callback on the main looper, and detaching removes it. Each status update replaces
 * the signal and used-in-fix arrays, which onDraw turns into a count line and one bar per
 * satellite. On older versions nothing registers and only "--" is shown. The extension below gives
 * a field frame its menu and close buttons.
 */
package com.miberen.mapapp.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.annotation.RequiresApi
import com.miberen.mapapp.R

/**
 * The satellites the GNSS receiver sees: one bar per satellite, as high as its signal, dark when it
 * is used in the fix, and the count of used and seen satellites. Built in code with the field's
 * buttons.
 */
class CInfoView(ctx: Context) : FrameLayout(ctx) {

    /**
     * Parallel arrays indexed by satellite, always replaced together, so their sizes match.
     */
    private var cn0 = FloatArray(0)
    private var used = BooleanArray(0)
    /**
     * Held as Any, since GnssStatus.Callback exists only from API 24; non-null only after
     * registration succeeded.
     */
    private var callback: Any? = null
    private val density = resources.displayMetrics.density
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 12 * density
    }

    init {
        // ViewGroups skip onDraw by default; this turns drawing back on.
        setWillNotDraw(false)
        addFieldButtons()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) register()
    }

    override fun onDetachedFromWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) unregister()
        super.onDetachedFromWindow()
    }

    @SuppressLint("MissingPermission")
    @RequiresApi(Build.VERSION_CODES.N)
    private fun register() {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val cb = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                // Copied out of the status object, so onDraw sees only the values of the last
                // update.
                cn0 = FloatArray(status.satelliteCount) { status.getCn0DbHz(it) }
                used = BooleanArray(status.satelliteCount) { status.usedInFix(it) }
                invalidate()
            }
        }
        try {
            // Without location permission this throws SecurityException, and the field stays at
            // "--".
            lm.registerGnssStatusCallback(cb, Handler(Looper.getMainLooper()))
            callback = cb
        } catch (e: SecurityException) {
            callback = null
        }
    }

    @RequiresApi(Build.VERSION_CODES.N)
    private fun unregister() {
        // Nothing to undo if registration failed or never happened.
        val cb = callback as? GnssStatus.Callback ?: return
        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.unregisterGnssStatusCallback(cb)
        callback = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = cn0.size
        // Count line, e.g. 7 of 12 used gives "7/12"; "--" before the first update or when no
        // satellites are seen.
        canvas.drawText(if (n == 0) "--" else "${used.count { it }}/$n", 4 * density, text.textSize, text)
        if (n == 0) return
        val top = text.textSize * 1.5f
        val h = height - top
        // Equal slots across the width, with 15% of each slot left as a gap on either side.
        val slot = width.toFloat() / n
        for (i in 0 until n) {
            bar.color = if (used[i]) Color.rgb(0, 110, 0) else Color.LTGRAY
            // Scaled against MAX_CN0 and clamped, e.g. 35 dB-Hz fills 70% of the height below the
            // text, 60 fills all of it and 0 still shows a 5% stub.
            val bh = h * (cn0[i] / MAX_CN0).coerceIn(0.05f, 1f)
            canvas.drawRect(i * slot + slot * 0.15f, height - bh, (i + 1) * slot - slot * 0.15f, height.toFloat(), bar)
        }
    }

    companion object {
        /**
         * Signal level that fills a whole bar.
         */
        const val MAX_CN0 = 50f
    }
}

/** Adds a field's menu button (top right) and its close button (top left, hidden until shown in a popup). */
internal fun FrameLayout.addFieldButtons() {
    // Both buttons are 32 dp squares.
    val size = (32 * resources.displayMetrics.density).toInt()
    addView(ImageButton(context).apply {
        // Only the views and ids are created here; no click handlers are attached.
        id = R.id.button
        setBackgroundColor(Color.TRANSPARENT)
        setImageResource(android.R.drawable.ic_menu_more)
    }, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
    addView(ImageButton(context).apply {
        id = R.id.btnClose
        setBackgroundColor(Color.TRANSPARENT)
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        visibility = View.GONE
    }, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.START))
}
