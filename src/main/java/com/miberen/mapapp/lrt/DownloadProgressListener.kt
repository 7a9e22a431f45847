package com.miberen.mapapp.lrt

import cachemap.DownloadTask

/** Follows the download task of the [LongRunningTaskService]; called on the main thread. */
interface DownloadProgressListener {

    /** The service took [task] (or a screen bound to it while [task] was there). */
    fun onTaskChanged(task: DownloadTask?)

    fun onProgress(title: String?, cur: Long, limit: Long, details: CharSequence?)

    fun onTaskCompleted(title: String?, details: String?, success: Boolean)

    /** Ignores everything; a screen overrides what it shows. */
    abstract class BaseDownloadListener : DownloadProgressListener {
        override fun onTaskChanged(task: DownloadTask?) {}
        override fun onProgress(title: String?, cur: Long, limit: Long, details: CharSequence?) {}
        override fun onTaskCompleted(title: String?, details: String?, success: Boolean) {}
    }
}
