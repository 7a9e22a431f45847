/*
 * Describes one prerequisite check: flags for whether it passed, is running or needs the pro
 * version, plus its icon, label and details text. runCheck takes the activity and a directory and
 * returns Ok, Warn or Error. CheckText pairs on-screen text with an internal text used for
 * reports.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File

interface PrerequisiteCheck {

    val passed: Boolean
    val inProgress: Boolean
    val needsProVersion: Boolean

    fun getCheckIconResource(passed: Boolean): Int
    fun getLabel(ctx: Context): String
    fun getDetails(ctx: Context): String

    fun runCheck(activity: FragmentActivity, dir: File): CheckStatus

    /**
     * intern defaults to the public text, so with one argument the screen and the report show the
     * same string.
     */
    class CheckText(val `public`: String, val intern: String = `public`) {
        /** The text shown on screen. */
        val text: String get() = `public`

        /** The text for the English report, which uses the internal text. */
        fun getReportText(): String = intern

        companion object
    }

    enum class CheckStatus {
        Ok, Warn, Error;

        override fun toString(): String {
            return when (this) {
                Warn -> "Warn"
                Error -> "Error"
                else -> "Ok"
            }
        }
    }

}
