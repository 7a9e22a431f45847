/*
 * Loads map tiles on a thread pool and stores each finished tile in the shared memory store
 * through cacheBitmap. A map from tile key to task records which tiles are queued or running, so a
 * key that already has an entry is skipped. Download tasks call back into removeTask and
 * notifyTileFailed. cancelAll raises the cancelling flag, which turns new requests, removals and
 * failure notices into no-ops while it cancels and clears every pending task, then it can build a
 * fresh executor. After shutdownExecutor the executor is null, so later submits and cancelAll do
 * nothing.
 */
package com.miberen.mapapp

import android.content.Context

import app.util.ErrorLogger
import app.util.SslContextProvider

import java.io.File
import java.util.ConcurrentModificationException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor

import javax.net.ssl.SSLContext

/**
 * @param ctx The context.
 * @param memCache The memory-cache.
 * @param sdcardRoot The SD-card root folder.
 * @param appCacheRoot The app cache root-folder.
 * @param poolSize The thread pool size.
 */
class TileLoader2(
    ctx: Context,
    private val memCache: NamedOverlayStore,
    sdcardRoot: File,
    appCacheRoot: File,
    private val poolSize: Int
) : FileTileCache(appCacheRoot, sdcardRoot) {

    /**
     * Volatile so that worker threads calling removeTask or notifyTileFailed see the value
     * cancelAll sets on its own thread.
     */
    @Volatile
    private var cancelling = false
    /**
     * Keyed by tile.key, and every write holds its monitor, the same lock cancelAll holds while it
     * cancels and clears.
     */
    private val pendingTasks = mutableMapOf<String, TileTask>()

    /**
     * Null after shutdownExecutor, and from then on the null-safe execute calls submit nothing.
     */
    private var executor: ThreadPoolExecutor? = createExecutor()

    init {
        // A process-wide JVM property that turns off HTTP keep-alive for every URL connection, not
        // only for tile downloads.
        System.setProperty("http.keepAlive", "false")
    }

    private val appPackageName: String = ctx.packageName

    /**
     * Built on first access and then reused for the life of the loader.
     */
    val sslContext: SSLContext by lazy {
        SslContextProvider.createSslContext()
    }

    private fun createExecutor(): ThreadPoolExecutor {
        // a full pool rejects, so the tile is not left pending and is asked for again
        return ThreadPoolProvider.instance.newThreadPool(4, poolSize, 8).apply { rejectedExecutionHandler = ThreadPoolExecutor.AbortPolicy() }
    }

    override val pending: Collection<TileTask>
        get() = pendingTasks.values

    override val pendingCount: Int
        get() = pendingTasks.size

    fun getAppPackageName() = appPackageName

    override fun cacheBitmap(tile: TileDescriptor, bmp: CachedTile) {
        memCache.register(tile.key, bmp)
    }

    /**
     * cancelAll clears the whole map itself while holding its lock, so returning early keeps
     * finishing tasks from waiting on that lock.
     */
    override fun removeTask(tile: TileDescriptor) {
        if (cancelling) {
            return
        }
        synchronized(pendingTasks) {
            pendingTasks.remove(tile.key)
        }
    }

    @Synchronized
    override fun retrieveTile(tile: TileDescriptor, callback: OverlayListener) {
        if (cancelling) return
        // A tile whose key is already pending gets no second task, and its callback is not
        // registered.
        if (pendingTasks.containsKey(tile.key)) {
            return
        }

        try {
            // A tile with a null url creates no task and leaves no pending entry.
            tile.url?.also {
                val task = TileTask(TileDownloadTask(this, tile, callback))
                // The task is pending from before it can run, so one that ends at once finds its
                // entry; a rejected submit takes it out again and the tile can be requested again.
                synchronized(pendingTasks) { pendingTasks[tile.key] = task }
                executor?.execute(task)
            }
        } catch (e: RejectedExecutionException) {
            removeTask(tile)
            ErrorLogger.log(e)
        }
    }

    override fun submitRunnable(tile: TileDescriptor, retrieveRunnable: TileTask2) {
        if (cancelling) return

        if (pendingTasks.containsKey(tile.key)) {
            return
        }

        try {
            val task = TileTask(retrieveRunnable)
            synchronized(pendingTasks) { pendingTasks[tile.key] = task }
            executor?.execute(task)
        } catch (e: RejectedExecutionException) {
            removeTask(tile)
            ErrorLogger.log(e)
        }
    }

    /**
     * Failure notices are dropped while cancelAll runs, so cancelled tiles are not reported to the
     * listener.
     */
    override fun notifyTileFailed(callback: OverlayListener, cacheIdx: Int, tile: TileDescriptor) {
        if (!cancelling) {
            callback.notifyChanged(cacheIdx, tile)
        }
    }

    @Synchronized
    override fun shutdownExecutor() {
        executor?.also {
            // shutdownNow interrupts running tasks and drops queued ones; purge then removes
            // cancelled entries from the queue.
            it.shutdownNow()
            it.purge()
            executor = null
        }
    }

    @Synchronized
    override fun cancelAll(restart: Boolean) {
        // Once shutdownExecutor has run, this returns at once even when restart is true, so no new
        // executor is created.
        if (executor == null) return
        try {
            cancelling = true

            synchronized(pendingTasks) {
                try {
                    for (task in pendingTasks.values) {
                        // cancel(false) lets a task that is already running finish, and remove
                        // takes a queued one out before it starts.
                        task.cancel(false)
                        executor?.remove(task)
                    }
                } catch (e: ConcurrentModificationException) {
                    ErrorLogger.log(e)
                }

                pendingTasks.clear()
            }
            executor?.purge()
            //restart the executor if needed
            if (restart) {
                // Builds the replacement pool with the same core, maximum and queue sizes as the
                // first one.
                executor = createExecutor()
            }
        } finally {
            // Resets the flag even when a step above throws, so later requests are not blocked.
            cancelling = false
        }
    }

    companion object
}
