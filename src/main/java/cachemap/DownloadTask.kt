package cachemap

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import com.miberen.mapapp.lrt.LongRunningTaskService

/**
 * A long job (a map download, a removal of cached tiles) that the [LongRunningTaskService] runs on its
 * worker thread. The task reports its progress through [service], which shows it in a notification and
 * passes it on to the screens bound to the service.
 *
 * @param taskId names the kind of task; screens pick the tasks they follow by it.
 */
abstract class DownloadTask(startingActivity: Activity, val taskId: String) : Runnable {

    /** The application context, safe to keep while the task runs. */
    val context: Context = startingActivity.applicationContext

    /** When the current pass began, in ms; 0 before the task runs. */
    @Volatile
    var startTime = 0L

    @Volatile
    var isCancelled = false

    @Volatile
    private var running = false

    val isRunning: Boolean get() = running

    /** The last progress text. */
    var message: String? = null

    private var contentIntent: PendingIntent? = null

    /** What a tap on the task's notification opens. */
    val pendingIntent: PendingIntent? get() = contentIntent

    /** The service that runs the task; set when the service takes it. */
    lateinit var service: LongRunningTaskService

    fun setPendingIntent(intent: PendingIntent?) {
        contentIntent = intent
    }

    fun setRunning(running: Boolean) {
        if (running && !this.running) startTime = System.currentTimeMillis()
        this.running = running
    }

    abstract fun getDisplayName(ctx: Context): String

    fun getTitle(ctx: Context): String = getDisplayName(ctx)

    /** Asks the task to end; it stops at its next check. */
    open fun stop() {
        isCancelled = true
    }

    fun cancel() = stop()
}
