/*
 * Runs download tasks one at a time on a single worker thread, mirrors their progress in one
 * notification and sends events to two listener lists on the main thread. startTask resets the
 * shared progress state, starts the service, moves it to the foreground and hands the task to the
 * executor. The task then reports through setMaxProgress, updateProgress and onTaskFinished. The
 * finished flag guards the single slot: startTask clears it under the monitor, and onTaskFinished
 * sets it. The worker's finally block closes a task that ended without reporting. Bound screens
 * reach the instance through LocalBinder.
 */
package com.miberen.mapapp.lrt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.util.ErrorLogger
import cachemap.DownloadTask
import com.miberen.mapapp.AppResourceIdsE
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Runs one [DownloadTask] at a time on a worker thread, shows its progress in a notification and tells the
 * bound screens ([TaskListener], [DownloadProgressListener]) about it on the main thread. The service keeps
 * itself started, and in the foreground, while a task runs, so the task outlives the screen that queued it.
 */
class LongRunningTaskService : Service() {

    /** Follows the tasks of the service. */
    interface TaskListener {
        fun onTaskStarted(task: DownloadTask)
        /** [err] is the final status text of the task. */
        fun onTaskFinished(taskId: String, err: String, intermediate: Boolean)
        fun onTaskProgress(taskId: String, current: Long, max: Long, msg: CharSequence?)
    }

    inner class LocalBinder : Binder() {
        val service: LongRunningTaskService get() = this@LongRunningTaskService
    }

    private val binder = LocalBinder()
    /**
     * One worker thread, so tasks run in the order handed over and never two at once.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lists let listeners be added or removed while a forEach on the main thread
     * walks them.
     */
    private val taskListeners = CopyOnWriteArrayList<TaskListener>()
    private val progressListeners = CopyOnWriteArrayList<DownloadProgressListener>()

    /** The task that runs now, or the last one, which stays here once it has finished. */
    @Volatile
    var currentTask: DownloadTask? = null
        private set

    /**
     * Starts true so the first startTask is accepted; it is volatile because several threads read
     * it outside the monitor.
     */
    @Volatile
    private var finished = true
    /**
     * Written together under the monitor in onTaskFinished; replayCompletion reads them later.
     */
    private var success = false
    private var statusText: String? = null
    private var maxProgress = 0L
    private var progress = 0L

    val isBusy: Boolean get() = !finished

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * START_NOT_STICKY: a killed service is not restarted to resume the task.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    fun addTaskListener(l: TaskListener) {
        // A listener added twice is kept once, so it gets each event once.
        if (!taskListeners.contains(l)) taskListeners.add(l)
    }

    fun removeTaskListener(l: TaskListener) {
        taskListeners.remove(l)
    }

    fun addProgressListener(l: DownloadProgressListener) {
        if (!progressListeners.contains(l)) progressListeners.add(l)
    }

    fun removeProgressListener(l: DownloadProgressListener) {
        progressListeners.remove(l)
    }

    /** Starts [task] unless another task still runs; returns false then. */
    @Synchronized
    fun startTask(task: DownloadTask): Boolean {
        if (!finished) return false
        task.service = this
        // Cleared so that a task object stopped before can run again.
        task.isCancelled = false
        currentTask = task
        finished = false
        success = false
        statusText = null
        progress = 0
        maxProgress = 0
        // Started as well as bound, so unbinding the last screen does not destroy the service
        // while the task runs; stopSelf in onTaskFinished ends this.
        startService(Intent(this, LongRunningTaskService::class.java))
        val note = baseNotification(task, task.getDisplayName(this)).setOngoing(true).build()
        // From API 29 the data sync foreground type is passed with the notification.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(NOTIFICATION_ID, note)
        notifyProgress(task, null)
        // Called on the main thread, listeners hear of the start before startTask returns.
        onMain {
            taskListeners.forEach { it.onTaskStarted(task) }
            progressListeners.forEach { it.onTaskChanged(task) }
        }
        executor.execute {
            try {
                task.run()
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            } finally {
                task.setRunning(false)
                synchronized(this) {
                    // A task that threw, or returned without reporting, is closed here with the
                    // error status. If onTaskFinished already ran, finished is true and this is
                    // skipped.
                    if (currentTask === task && !finished) onTaskFinished(task, AppResourceIdsE.finishedWithErrors, false)
                }
            }
        }
        return true
    }

    fun setMaxProgress(task: DownloadTask, max: Long) {
        maxProgress = max
        notifyProgress(task, null)
    }

    fun updateProgress(task: DownloadTask, current: Long, msg: CharSequence?) {
        progress = current
        task.message = msg?.toString()
        notifyProgress(task, msg)
        // Copied so the posted block reports the maximum as it was at this call.
        val max = maxProgress
        onMain {
            val title = task.getDisplayName(this)
            taskListeners.forEach { it.onTaskProgress(task.taskId, current, max, msg) }
            progressListeners.forEach { it.onProgress(title, current, max, msg) }
        }
    }

    /** The task has ended; [statusStringId] names how. */
    fun onTaskFinished(task: DownloadTask, statusStringId: Int, success: Boolean) {
        val text = getString(statusStringId)
        synchronized(this) {
            finished = true
            this.success = success
            statusText = text
        }
        task.message = text
        val title = task.getDisplayName(this)
        // DETACH keeps the notification after leaving the foreground, so the final status below
        // replaces it in place.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        notificationManager().notify(NOTIFICATION_ID, baseNotification(task, title).setContentText(text).setOngoing(false)
            .setAutoCancel(true).build())
        onMain {
            taskListeners.forEach { it.onTaskFinished(task.taskId, text, false) }
            progressListeners.forEach { it.onTaskCompleted(title, text, success) }
            // Checked again on the main thread: if a new task started in between, finished is
            // false and the service keeps running.
            if (finished) stopSelf()
        }
    }

    /** If the current task has ended, tells [l] how. */
    fun replayCompletion(l: DownloadProgressListener) {
        val task = currentTask ?: return
        // Lets a screen that binds after the end still learn the outcome; nothing is sent while a
        // task runs.
        if (finished) l.onTaskCompleted(task.getDisplayName(this), statusText, success)
    }

    val isFinished: Boolean get() = finished

    private fun onMain(block: () -> Unit) {
        // Runs at once when already on the main thread; calls from the worker are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private fun notificationManager() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun baseNotification(task: DownloadTask, title: String): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel with an existing id does not add a second one, so this repeats
            // for every notification.
            notificationManager().createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(com.miberen.mapapp.R.string.download), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentIntent(task.pendingIntent)
            .setOnlyAlertOnce(true)
    }

    private fun notifyProgress(task: DownloadTask, msg: CharSequence?) {
        try {
            val b = baseNotification(task, task.getDisplayName(this)).setOngoing(true)
                .setProgress(maxProgress.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(),
                    progress.coerceIn(0, Int.MAX_VALUE.toLong()).toInt(), maxProgress <= 0)
            msg?.let { b.setContentText(it) }
            notificationManager().notify(NOTIFICATION_ID, b.build())
        } catch (e: RuntimeException) {
            ErrorLogger.logException(e)
        }
    }

    override fun onDestroy() {
        // Only an unfinished task is stopped when the service is destroyed.
        currentTask?.takeIf { !finished }?.stop()
        executor.shutdown()
        super.onDestroy()
    }

    private companion object {
        const val CHANNEL_ID = "long_running_tasks"
        const val NOTIFICATION_ID = 4711
    }
}
