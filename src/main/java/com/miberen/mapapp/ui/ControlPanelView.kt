/*
 * While attached to a window, binds to TrackingService with flags 0 and keeps the TrackingControl
 * that the binder offers; unbinds and drops it on detach. The button's enabled state and label
 * come from bits of control.state: the RECORDING bit enables it, and the RUNNING bit picks Pause
 * over Resume. A click toggles recording through the control and then reads the state again.
 */
package com.miberen.mapapp.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import com.miberen.mapapp.R
import com.miberen.mapapp.TrackingService
import com.miberen.mapapp.views.addFieldButtons

/**
 * A field with the pause / resume button of a running track recording. It binds to the tracking
 * service while attached, without starting it; with no recording the button is disabled.
 */
class ControlPanelView(ctx: Context, attrs: AttributeSet?) : FrameLayout(ctx, attrs) {

    private var control: TrackingService.TrackingControl? = null
    private val toggle = Button(ctx)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // A binder of any other type leaves control null, so the button stays disabled.
            control = binder as? TrackingService.TrackingControl
            refresh()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The button is not refreshed here. It keeps its last look, but clicks do nothing
            // until the next connection.
            control = null
        }
    }

    init {
        addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addFieldButtons()
        // Before any connection the state counts as 0, so the button starts disabled and labelled
        // Resume.
        refresh()
        toggle.setOnClickListener {
            val c = control ?: return@setOnClickListener
            if (c.state and RUNNING != 0) c.pauseTrackRecording() else c.resumeTrackRecording()
            refresh()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With flags 0 onServiceConnected comes only once the service exists; binding alone never
        // creates it.
        context.bindService(Intent(context, TrackingService::class.java), connection, 0)
    }

    override fun onDetachedFromWindow() {
        context.unbindService(connection)
        control = null
        super.onDetachedFromWindow()
    }

    private fun refresh() {
        val state = control?.state ?: 0
        toggle.isEnabled = state and RECORDING != 0
        toggle.setText(if (state and RUNNING != 0) R.string.pauseLabel else R.string.resumeLabel)
    }

    companion object {
        private const val RECORDING = TrackingService.TRACK_ON
        private const val RUNNING = 256
    }
}
