/*
 * Deletes the cached-map rows of ids one at a time as a DownloadTask, with one progress step per
 * row; tile files are not touched.
 */
package tasks

import android.app.Activity
import android.content.Context
import app.routes.CacheMapDatabase
import cachemap.DownloadTask
import com.miberen.mapapp.AppResourceIdsE
import com.miberen.mapapp.R

/** Removes the rows of the cached maps [ids]; their tiles stay in the cache. */
class RemoveBulkDownloadsTask(activity: Activity, private val ids: LongArray) :
    DownloadTask(activity, "com.miberen.mapapp.lrt.DeleteBulkdownloadTask") {

    override fun getDisplayName(ctx: Context): String = ctx.getString(R.string.remove_downloads)

    override fun run() {
        setRunning(true)
        val db = CacheMapDatabase.getInstance(context)
        service.setMaxProgress(this, ids.size.toLong())
        ids.forEachIndexed { i, id ->
            if (!isCancelled) {
                db.delete(id)
                service.updateProgress(this, i + 1L, null)
            }
        }
        setRunning(false)
        // A cancel reports cancelled with false; rows deleted before it stay deleted.
        service.onTaskFinished(this, if (isCancelled) AppResourceIdsE.cancelled else AppResourceIdsE.finished, !isCancelled)
    }
}
