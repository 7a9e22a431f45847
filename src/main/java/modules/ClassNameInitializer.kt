package modules

import app.util.ErrorLogger
import android.content.Context
import com.miberen.mapapp.AppStartInitializer
import java.io.File

/**
 * An [AppStartInitializer] that simply tries to create a new instance and invoke the
 * class' initialize method.
 *
 * @param className the full class name
 */
class ClassNameInitializer(private val className: String) : AppStartInitializer() {

    override fun initialize(ctx: Context, cacheRoot: File) {
        try {
            // Needs a public no-argument constructor, and any lookup, construction or cast failure
            // is logged so startup continues.
            val clazz = Class.forName(className).newInstance()

            (clazz as AppStartInitializer).initialize(ctx, cacheRoot)

        } catch (e: Exception) {
            ErrorLogger.logException(e)
        }
    }
}
