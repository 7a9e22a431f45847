/*
 * Builds a plain-text report of build and feature flags using reflection and shows it in a dialog.
 * It lists the boolean fields of ReleaseConstants with their values, then the store type. Last
 * comes each FEATURE_-prefixed field of FeatureManager, with whether the current settings support
 * it.
 */
package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.waypoint.ui.MessageDialog as DebugInfoDialog
import app.util.ErrorLogger
import com.miberen.mapapp.AppStore as ReleaseConstants
import com.miberen.mapapp.AppStoreType as StoreType
import com.miberen.mapapp.MapSettings as FeatureManager
import app.util.FragmentNavigator

/**
 * Class for creating an info about the current mapapp status.
 */
object ReleaseInfoDumper {

    /**
     * Dump the release and feature-constants and show them in a [DebugInfoDialog].
     */
    fun dump(activity: AppCompatActivity) {
        val infoDlg = DebugInfoDialog()

        val sb = StringBuilder()
        sb.append("ReleaseConstants:\n")
        // getBoolean(null) reads a static field. Only fields whose type is the primitive boolean
        // are listed.
        ReleaseConstants::class.java.declaredFields.forEach {
            try {
                if ("boolean" == it.type.name) {
                    sb.append(it.name).append(":\t").append(it.getBoolean(null)).append("\n")
                }
            } catch (e: IllegalAccessException) {
                ErrorLogger.logException(e)
            }

        }
        sb.append("Target Market: ")
        // Store types other than the two shown leave the text after the label empty.
        when (ReleaseConstants.getStoreType()) {
            StoreType.AMAZON -> sb.append("AMAZON")
            StoreType.GOOGLE -> sb.append("Google")
            else -> {}
        }
        sb.append("\n\n")

        sb.append("FeatureManager:\n")
        val msProvider = MapAppSpecificsProvider.getInstance(activity)
        val fm = msProvider.getSettings(activity.application)
        FeatureManager::class.java.declaredFields.forEach {
            try {
                it.type
                val name = it.name
                // The int value of each FEATURE_ field is passed to isFeatureSupported as the
                // feature id.
                if (name.startsWith("FEATURE_")) {
                    sb.append(name).append(": ").append(fm.isFeatureSupported(activity, it.getInt(null)))
                        .append("\n")
                }
            } catch (ex: Exception) {
                ErrorLogger.logException(ex)
            }

        }

        sb.append("\n")
        val args = Bundle()
        // The dialog reads its text from the msg argument.
        args.putString("msg", sb.toString())
        infoDlg.arguments = args

        FragmentNavigator.showDialog(activity, infoDlg)
    }
}
