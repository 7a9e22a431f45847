package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's licence and feature settings: which feature flags are available, whether the Pro
 * version is enabled, and the billing set-up that decides it.
 */
abstract class MapSettings {

    enum class Status { Pending, Free, Pro }

    /** Outcome of the billing set-up. FALLBACK: no store connection, local purchase data decides. */
    class BillingStateResult @JvmOverloads constructor(val kind: BillingState, val message: String? = null) {

        enum class BillingState { OK, FALLBACK, ERROR }

        override fun toString(): String = if (message == null) kind.name else "$kind: $message"
    }

    fun interface BillingListener {
        fun onInitialized(result: BillingStateResult)
    }

    fun interface FlagsChangeListener {
        fun onFlagsChanged(oldFlags: Int, newFlags: Int)
    }

    private val flagsChangeListeners = CopyOnWriteArrayList<FlagsChangeListener>()

    fun addFlagsChangeListener(listener: FlagsChangeListener) {
        flagsChangeListeners.addIfAbsent(listener)
    }

    protected fun changeListeners(): List<FlagsChangeListener> = flagsChangeListeners

    /** Starts the billing set-up; [listener] gets its outcome. */
    abstract fun initialize(application: Application, listener: BillingListener?)

    abstract fun isFeatureSupported(ctx: Context, flag: Int): Boolean

    /** Whether the features in [flags] can be added to this app (bought or installed as a module). */
    abstract fun isFlagSupported(ctx: Context, flags: Int): Boolean

    /** Makes the features in [flags] available, e.g. by offering their purchase. */
    abstract fun installModule(act: FragmentActivity, flags: Int)

    abstract fun isProEnabled(ctx: Context): Boolean

    abstract fun isBillingAvailable(ctx: Context): Boolean

    abstract fun upgradeWithRequest(act: FragmentActivity, requestCode: Int, uri: Uri?)

    abstract fun showUpgradeDialog(act: FragmentActivity, uri: Uri?)

    /** True when the app holds a licence for its Pro features. */
    fun checkLicense(ctx: Context): Boolean = isProEnabled(ctx)

    open fun getStatusText(ctx: Context): String =
        ctx.getString(if (isProEnabled(ctx)) R.string.start_status_pro else R.string.start_status_free)

    open fun onPause() {}

    open fun onDestroy() {}
}
