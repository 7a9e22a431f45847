/*
 * Runs a prerequisite check whose class is loaded by name, then forwards the resolve action to the
 * instance it created. Any failure to load or construct the class is logged and reported as an
 * error status instead of being thrown.
 */
package modules

import app.util.ErrorLogger
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.miberen.mapapp.AbstractCheck
import com.miberen.mapapp.PrerequisiteCheck
import java.io.File

/**
 * Creates a dynamic module check by reflection and runs it.
 *
 * @param ctx the required [Context]
 * @param className the full class name
 * @param title The check's title
 */
class ReflectiveRunCheck(
    ctx: Context,
    private val className: String,
    title: String
) : AbstractCheck(ctx, PrerequisiteCheck.CheckText(title)) {

    /**
     * Set only after a run that produced an AbstractCheck; until then startResolveAction does
     * nothing.
     */
    private var delegate: AbstractCheck? = null

    override val needsProVersion: Boolean
        get() = true

    override fun internalRunCheck(activity: FragmentActivity, cacheRootDir: File): PrerequisiteCheck.CheckStatus {
        return try {
            val clazz = Class.forName(className)
            // The class needs a public constructor taking a single Context, and it receives the
            // application context, not the activity.
            val con = clazz.getConstructor(Context::class.java)
            val instance = con.newInstance(activity.applicationContext)
            if (instance !is AbstractCheck) {
                PrerequisiteCheck.CheckStatus.Error
            } else {
                delegate = instance
                instance.internalRunCheck(activity, cacheRootDir)
            }

        } catch (e: Exception) {
            ErrorLogger.logException(e)
            PrerequisiteCheck.CheckStatus.Error
        }
    }

    override fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
        delegate?.startResolveAction(ctx, cacheRootDir)
    }
}
