package com.miberen.mapapp.download

import android.content.Context
import android.net.ConnectivityManager
import app.util.RoutingInstruction
import com.miberen.mapapp.R
import com.miberen.mapapp.SingletonHolder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Checks and carries out [DownloadRequest]s. */
class DownloadManager private constructor(context: Context) {

    companion object : SingletonHolder<DownloadManager, Context>({ DownloadManager(it.applicationContext) })

    /** Whether a request may start, and if not, why. */
    class CheckResult(val isSuccess: Boolean, private val msg: String?) {
        fun message(): String? = msg
    }

    /** Whether [rq] may start now: a http(s) URL, a writable file target and a network it may use. */
    @Suppress("DEPRECATION")
    fun check(ctx: Context, rq: DownloadRequest): CheckResult {
        if (!rq.url.startsWith("http://") && !rq.url.startsWith("https://")) {
            return CheckResult(false, ctx.getString(R.string.download_bad_url, rq.url))
        }
        val target = rq.uri.path?.let { File(it) }
        val dir = target?.parentFile
        if (rq.uri.scheme != "file" || dir == null || !(dir.isDirectory || dir.mkdirs()) || !dir.canWrite()) {
            return CheckResult(false, ctx.getString(R.string.download_no_target, rq.uri.toString()))
        }
        if (!RoutingInstruction.isConnected(ctx)) return CheckResult(false, ctx.getString(R.string.networkUnavailable))
        if (!rq.allowMetered && RoutingInstruction.isMetered(ctx)) {
            return CheckResult(false, ctx.getString(R.string.download_needs_unmetered))
        }
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!rq.allowRoaming && cm.activeNetworkInfo?.isRoaming == true) {
            return CheckResult(false, ctx.getString(R.string.download_no_roaming))
        }
        return CheckResult(true, null)
    }

    /**
     * Fetches [rq] into its file, through a temporary file so that a broken download leaves nothing behind.
     * [progress] gets the bytes so far and the total (-1 if unknown) and returns false to stop.
     */
    @Throws(IOException::class)
    fun download(rq: DownloadRequest, progress: (Long, Long) -> Boolean): File {
        val target = File(rq.uri.path!!)
        val tmp = File(target.parentFile, target.name + ".dwn")
        val conn = URL(rq.url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            val total = conn.contentLength.toLong()
            var done = 0L
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(16384)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (!progress(done, total)) throw IOException("cancelled")
                    }
                }
            }
            if (target.exists()) target.delete()
            if (!tmp.renameTo(target)) throw IOException("cannot write $target")
            return target
        } finally {
            conn.disconnect()
            if (tmp.exists()) tmp.delete()
        }
    }
}
