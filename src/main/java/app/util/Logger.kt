package app.util

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log: every entry goes to logcat under [TAG]; after [init] entries from info level up are
 * also appended to a log file that the user can send from the menu.
 */
object Logger {
    const val TAG = "MapApp"
    private const val MAX_FILE_SIZE = 512 * 1024L

    @Volatile
    private var file: File? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @JvmStatic
    fun init(ctx: Context) {
        file = File(ctx.applicationContext.filesDir, "app.log")
    }

    fun logFile(): File? = file

    @Synchronized
    fun clear() {
        file?.delete()
    }

    fun d(msg: String?) {
        Log.d(TAG, msg.toString())
    }

    fun logDebug(msg: String?) = d(msg)

    @JvmStatic
    fun i(msg: String?) {
        Log.i(TAG, msg.toString())
        write('I', msg.toString())
    }

    fun info(msg: String?) = i(msg)
    fun logInfo(msg: String?) = i(msg)
    fun logMessage(msg: String?) = i(msg)
    fun log(msg: String?) = i(msg)

    fun w(msg: String?) {
        Log.w(TAG, msg.toString())
        write('W', msg.toString())
    }

    fun error(msg: String?) {
        Log.e(TAG, msg.toString())
        write('E', msg.toString())
    }

    fun logError(msg: String?) = error(msg)

    @JvmStatic
    fun e(t: Throwable) {
        Log.e(TAG, t.toString(), t)
        write('E', Log.getStackTraceString(t))
    }

    fun error(t: Throwable) = e(t)
    fun log(t: Throwable) = e(t)
    fun logError(t: Throwable) = e(t)
    fun logException(t: Throwable) = e(t)

    /** Appends one line; a file that has grown past [MAX_FILE_SIZE] is started afresh. */
    @Synchronized
    private fun write(level: Char, msg: String) {
        val f = file ?: return
        try {
            val append = f.length() < MAX_FILE_SIZE
            FileWriter(f, append).use { it.write("${timeFormat.format(Date())} $level $msg\n") }
        } catch (ex: Exception) {
            Log.w(TAG, "Cannot write log file: $ex")
        }
    }
}

fun logError(t: Throwable) = Logger.e(t)

fun Throwable.logMe() = Logger.e(this)

/** For an exception the code has dealt with: logged at debug level only. */
fun Throwable.handled() = Logger.d("handled: $this")

/** The name most callers use for [Logger]. */
typealias ErrorLogger = Logger
