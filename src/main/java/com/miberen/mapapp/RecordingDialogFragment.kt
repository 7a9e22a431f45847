package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import ui.BaseDialogFragment

/**
 * Asked when the map screen is left while a track is being recorded: stop the recording and exit, or
 * exit and keep recording in the background (the service stays in the foreground), or stay.
 */
class RecordingDialogFragment : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.trackRecordingLabel)
            .setMessage(R.string.recordingExitMessage)
            .setPositiveButton(R.string.recordingKeepAndExit) { _, _ -> activity?.finish() }
            .setNeutralButton(R.string.recordingStopAndExit) { _, _ -> stopAndExit() }
            .setNegativeButton(android.R.string.cancel, null)
            .create()

    private fun stopAndExit() {
        val act = activity ?: return
        val app = act.applicationContext
        val service = Intent(app, TrackingService::class.java)
        app.bindService(service, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                (binder as? TrackingService.TrackingControl)?.stopTracking()
                app.unbindService(this)
                app.stopService(service)
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        act.finish()
    }

    companion object {
        /** True while a recording is on (running or paused). */
        fun shouldShow(trackingState: Int) = trackingState and TrackingService.TRACK_ON != 0
    }
}
