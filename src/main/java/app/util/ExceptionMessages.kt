package app.util

import android.content.Context
import com.miberen.mapapp.R
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Turns an exception into a short text for the user. */
object ExceptionMessages {

    /** The exception's own message, or its class name when it has none. */
    fun messageOf(e: Throwable): String = e.localizedMessage ?: e.javaClass.simpleName

    /** With a context, network failures get a readable sentence instead of the bare host or socket text. */
    fun message(e: Throwable, ctx: Context? = null): String {
        if (ctx != null) {
            when (e) {
                is UnknownHostException, is ConnectException -> return ctx.getString(R.string.util_error_no_connection)
                is SocketTimeoutException -> return ctx.getString(R.string.util_error_timeout)
            }
        }
        return messageOf(e)
    }

    fun getMessage(e: Throwable, fallback: String? = null): String = e.localizedMessage ?: fallback ?: e.javaClass.simpleName

    fun messageFor(e: Throwable) = messageOf(e)
    fun describe(e: Throwable, ctx: Context? = null) = message(e, ctx)
    fun format(e: Throwable, ctx: Context? = null) = message(e, ctx)
    fun getLocalizedMessage(e: Throwable) = messageOf(e)
    fun getErrorMessage(e: Throwable) = messageOf(e)
}

fun Throwable.userMessage() = ExceptionMessages.messageOf(this)
