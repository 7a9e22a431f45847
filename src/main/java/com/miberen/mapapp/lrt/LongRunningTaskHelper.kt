package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import app.waypoint.ui.MessageDialog
import cachemap.DownloadTask
import com.miberen.mapapp.R
import utils.DialogUtils

/**
 * Binds a screen to the [LongRunningTaskService] (from construction until [unbind]) and hands tasks to it.
 */
open class LongRunningTaskHelper(
    activity: Activity,
    private val listener: LongRunningTaskService.TaskListener?,
    private val callback: Callback?,
) {

    fun interface Callback {
        /** The service is bound; [getRunningTask] tells what it runs. */
        fun onServiceConnected()
    }

    protected val appContext: Context = activity.applicationContext

    protected var service: LongRunningTaskService? = null
        private set

    private var bound = false
    private var pending: DownloadTask? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as? LongRunningTaskService.LocalBinder)?.service ?: return
            service = s
            listener?.let { s.addTaskListener(it) }
            onConnected(s)
            pending?.let { pending = null; s.startTask(it) }
            callback?.onServiceConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    init {
        bound = appContext.bindService(Intent(appContext, LongRunningTaskService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    protected open fun onConnected(service: LongRunningTaskService) {}

    protected open fun onDisconnecting(service: LongRunningTaskService) {}

    /** The task the service runs now, or null. */
    fun getRunningTask(): DownloadTask? = service?.takeIf { it.isBusy }?.currentTask

    /**
     * Hands [task] to the service; a task given before the service is bound starts once it is.
     * @return false if another task is still running
     */
    fun runTask(task: DownloadTask): Boolean {
        val s = service
        if (s == null) {
            if (pending != null || !bound) return false
            pending = task
            return true
        }
        return s.startTask(task)
    }

    /**
     * Like [runTask], but tells the user when the task can't start.
     * @return 0 if started (or queued), -1 if not
     */
    fun startTask(activity: Activity, fm: FragmentManager, task: DownloadTask): Int {
        if (runTask(task)) return 0
        val running = getRunningTask()
        if (running != null) {
            val dlg = MessageDialog()
            dlg.arguments = Bundle().apply {
                putString("msg", activity.getString(R.string.task_running, running.getDisplayName(activity)))
                putBoolean("bt.neg.visible", false)
            }
            DialogUtils.showDialog(fm, dlg, true)
        } else {
            Toast.makeText(activity, R.string.task_not_started, Toast.LENGTH_SHORT).show()
        }
        return -1
    }

    /** Stops following the service; a running task goes on. */
    fun unbind() {
        service?.let { s ->
            listener?.let { s.removeTaskListener(it) }
            onDisconnecting(s)
        }
        service = null
        pending = null
        if (bound) {
            bound = false
            try {
                appContext.unbindService(connection)
            } catch (e: IllegalArgumentException) {
                // never bound
            }
        }
    }
}
