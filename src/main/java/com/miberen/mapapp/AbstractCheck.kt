/*
 * Runs one prerequisite check and keeps its state for display. runCheck sets inProgress, calls the
 * subclass's internalRunCheck, then records whether it passed and how long it took. Any thrown
 * exception becomes an Error status, with the exception text stored as details. getLabel and
 * getDetails read that state: they show the progress label while a run is active and a passed or
 * failed text afterwards, and detailsMsg takes precedence over the stock details text.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import res.CheckIcons
import common.CommonStrings
import app.util.ErrorLogger
import app.util.ExceptionMessages
import java.io.File

abstract class AbstractCheck(
    ctx: Context,
    val label: PrerequisiteCheck.CheckText,
    private val progressLabel: String = ctx.getString(CommonStrings.checkInProgress)
) : PrerequisiteCheck {

    override var passed = false
    /**
     * Starts true, so before the first runCheck the label and details already show the progress
     * text.
     */
    override var inProgress = true

    private var took = 0L

    /**
     * An optional message that is shown as details once the check is done.
     */
    var detailsMsg: PrerequisiteCheck.CheckText? = null

    override val needsProVersion = false

    override fun getCheckIconResource(ok: Boolean): Int {
        return if (ok) CheckIcons.ok else CheckIcons.failed
    }

    override fun getDetails(ctx: Context): String {
        return if (inProgress) {
            progressLabel
        } else {
            // A detailsMsg set by a subclass or by a caught exception replaces the stock passed or
            // failed string.
            detailsMsg?.text ?: ctx.getString(if (passed) CommonStrings.checkPassed else CommonStrings.checkFailed)
        }
    }

    override fun getLabel(ctx: Context): String {
        return if (inProgress) {
            "${label.text} : $progressLabel"
        } else {
            if (passed) "${label.text}" else "${label.text} : ${ctx.getString(CommonStrings.checkFailed)}!"
        }
    }

    protected fun resultFromBoolean(ok: Boolean): PrerequisiteCheck.CheckStatus {
        return if (ok) PrerequisiteCheck.CheckStatus.Ok else PrerequisiteCheck.CheckStatus.Error
    }

    override fun runCheck(ctx: FragmentActivity, cacheRootDir: File): PrerequisiteCheck.CheckStatus {
        inProgress = true
        try {
            val s = System.currentTimeMillis()
            return with(internalRunCheck(ctx, cacheRootDir)) {
                // Any status other than Error counts as passed.
                passed = (this != PrerequisiteCheck.CheckStatus.Error)
                took = System.currentTimeMillis() - s
                this
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
            passed = false
            val msg = ctx.getString(CommonStrings.checkError)
            val exMsg = ExceptionMessages.getMessage(e, msg)
            detailsMsg = PrerequisiteCheck.CheckText(exMsg)
            return PrerequisiteCheck.CheckStatus.Error
        } finally {
            // Runs on both paths, so inProgress is cleared even when internalRunCheck throws.
            inProgress = false
        }
    }

    open fun startResolveAction(ctx: FragmentActivity, cacheRootDir: File) {
        // by default there's no action
    }

    abstract fun internalRunCheck(
        ctx: FragmentActivity,
        cacheRootDir: File
    ): PrerequisiteCheck.CheckStatus
}
