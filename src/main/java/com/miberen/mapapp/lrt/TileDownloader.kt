package com.miberen.mapapp.lrt

import android.app.Activity
import cachemap.DownloadTask
import com.miberen.mapapp.TrackListener

/**
 * The map-download screens' link to the [LongRunningTaskService]: starts a download task, follows it with a
 * [DownloadProgressListener] and tells the screen ([client]) what the service is doing once it is bound.
 */
class TileDownloader(
    activity: Activity,
    private val progressListener: DownloadProgressListener?,
    private val client: Client?,
) : LongRunningTaskHelper(activity, null, null) {

    /** One of the screen interfaces below. */
    interface Client

    /** A screen that starts a download once the service is bound. */
    interface CacheMapTaskListener : Client {
        /** The service is bound: build the task, [startTask] it and show its progress. */
        fun showDownloadFragment()
    }

    /** A screen that prepares a download and needs to know whether one can start. */
    interface BulkDownloadHandlerTool : Client {
        /** Bound; [actionCode] is 1 while a download runs, else 0. */
        fun onTaskStatus(actionCode: Int)
        fun onTaskProgress(actionCode: Int)
        fun onDownloadFinished()
    }

    /**
     * A screen that shows a running download tile by tile. The download task calls it as a [TrackListener]:
     * bounds of a zoom level, a tile queued, saved or failed.
     */
    interface DownloadListener : Client, TrackListener {
        /** Bound, but the service has no download task. */
        fun onTaskUnavailable()
        fun onSegmentStarted(ix: Int, tx: Long, ty: Long, toTx: Long, toTy: Long)
        /** Tile tx/ty of zoom z is being loaded. */
        fun onTileLoaded(tx: Long, ty: Long, z: Int)
        fun onTileSaved(tx: Long, ty: Long, ix: Int, tfPath: String?)
        fun onTileFailed(tx: Long, ty: Long, ix: Int)

        override fun onTrackEvent(timestamp: Long, value: Long, act: Int) {}
        override fun onTrackStats(trackID: Int, first: Long, second: Long, third: Long, fourth: Long) =
            onSegmentStarted(trackID, first, second, third, fourth)
        override fun onTrackPoint(timestamp: Long, accuracy: Long, source: Int) = onTileLoaded(timestamp, accuracy, source)
        override fun onTrackMessage(timestamp: Long, altitude: Long, accuracy: Int, provider: String?) =
            onTileSaved(timestamp, altitude, accuracy, provider)
        override fun onTrackError(x: Long, y: Long, zoom: Int) = onTileFailed(x, y, zoom)
    }

    private val relay = object : DownloadProgressListener {
        override fun onTaskChanged(task: DownloadTask?) {
            progressListener?.onTaskChanged(task)
        }

        override fun onProgress(title: String?, cur: Long, limit: Long, details: CharSequence?) {
            progressListener?.onProgress(title, cur, limit, details)
            (client as? BulkDownloadHandlerTool)?.onTaskProgress(1)
        }

        override fun onTaskCompleted(title: String?, details: String?, success: Boolean) {
            progressListener?.onTaskCompleted(title, details, success)
            (client as? BulkDownloadHandlerTool)?.onDownloadFinished()
        }
    }

    /** The service's current (or last) download task. */
    val task: DownloadTask? get() = service?.currentTask

    override fun onConnected(service: LongRunningTaskService) {
        service.addProgressListener(relay)
        val current = service.currentTask
        when (client) {
            is CacheMapTaskListener -> client.showDownloadFragment()
            is DownloadListener -> if (current != null) {
                progressListener?.onTaskChanged(current)
                service.replayCompletion(relay)
            } else {
                client.onTaskUnavailable()
            }
            is BulkDownloadHandlerTool -> client.onTaskStatus(if (service.isBusy) 1 else 0)
        }
    }

    override fun onDisconnecting(service: LongRunningTaskService) {
        service.removeProgressListener(relay)
    }

    /** Starts [task]; false if another download still runs. */
    fun startTask(task: DownloadTask): Boolean = runTask(task)

    /** True if no download runs (also before the service is bound). */
    fun canStartDownload(): Boolean = service?.isBusy != true

    /** True if the service has no running task. */
    fun isFinished(): Boolean = service?.isFinished ?: true

    /** The running task, to cancel it. */
    fun getRunner(): DownloadTask? = getRunningTask()

    /** Stops following while the screen is paused; the download goes on. */
    fun pause() = unbind()

    fun release() = unbind()
}
