/*
 * Shows a three-button prompt asking the user to rate the app, and stores the answer in a private
 * "rating" preferences file. The static maybeShowRatingDialog reads those same keys to decide
 * whether to show the prompt again. The buttons route to markRated, setDontAsk or setAskLater, and
 * each handler writes its own flag. A rating writes "rated" to the rating file and "app_rated" to
 * the default preferences, and both are checked. The companion field askedLater is shared by every
 * instance and suppresses the prompt for the rest of the process once "ask later" is chosen.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import res.AppStrings
import res.AppStrings as StringRes
import app.util.ActivityUtil
import app.util.FragmentNavigator
import app.util.NetworkUtils

/**
 * Dialog asking the user to rate the app.
 */
class RateAppDialogFragment : DialogFragment() {

    /**
     * Each button's callback only persists the choice; no dialog listener is installed here, so
     * later decisions come from the stored flags alone.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()

        val builder = AlertDialog.Builder(ctx)
        // The rate_app_title string is formatted with the app name as its argument.
        val title = getString(AppStrings.rate_app_title, getString(StringRes.app_name))
        builder.setTitle(title)
        builder.setMessage(AppStrings.rate_app_message)
        builder.setPositiveButton(AppStrings.rate_now) { _, _ -> markRated() }
        builder.setNegativeButton(AppStrings.dont_ask_again) { _, _ -> setDontAsk() }
        builder.setNeutralButton(AppStrings.ask_later) { _, _ -> setAskLater() }

        val dialog = builder.create()

        return dialog
    }

    /**
     * The stored timestamp is what maybeShowRatingDialog later compares against the current time.
     * askedLater is set even when the fragment has no context, so the prompt is still suppressed
     * in memory.
     */
    private fun setAskLater() {
        context?.also {
            openRatingPrefs(it).edit()
                .putBoolean("ask_later", true)
                .putLong("ask_later_ts", System.currentTimeMillis())
                .apply()
        }
        askedLater = true
    }

    /**
     * Once "dont_ask" is true, maybeShowRatingDialog never reaches the show step again.
     */
    private fun setDontAsk() {
        context?.also {
            openRatingPrefs(it).edit()
                .putBoolean("dont_ask", true)
                .apply()
        }
    }

    /**
     * Forward to the rating and remember that the app was rated.
     */
    private fun markRated() {
        // Does nothing when the fragment has no activity. Forwarding starts before the flags are
        // written, and a null applicationContext returns after forwarding without storing
        // anything.
        activity?.let { act ->
            RatingForwardActivity.start(act)

            val appCtx = act.applicationContext ?: return
            openRatingPrefs(appCtx).edit().putBoolean("rated", true).apply()

            PreferenceManager.getDefaultSharedPreferences(appCtx)
                    .edit()
                    .putBoolean("app_rated", true)
                    .apply()
        }
    }

    companion object {
        /**
         * Set when the user chose to be asked later. Only kept while the app process runs.
         */
        private var askedLater = false

        private fun openRatingPrefs(context: Context) = context.getSharedPreferences("rating", Context.MODE_PRIVATE)

        /**
         * The checks run in a fixed order: the resource switch, the launch count, rating
         * availability, the in-memory flag, both "rated" flags, "dont_ask", the ask-later timing,
         * and finally the network.
         */
        fun maybeShowRatingDialog(activity: FragmentActivity, launchCount: Int) {

            val res = activity.resources

            // launchCount must be at least 3. For example, the second launch never shows the
            // prompt.
            if (res.getBoolean(DimenIds.rating_enabled) && launchCount > 2 && ActivityUtil.isRatingAvailable(activity)) {
                val appCtx = activity.applicationContext
                val ratingPrefs = openRatingPrefs(appCtx)
                if (!askedLater && !ratingPrefs.getBoolean("rated", false)) {
                    val ratedByAppVersion = PreferenceManager.getDefaultSharedPreferences(appCtx).getBoolean("app_rated", false)
                    if (!ratedByAppVersion) {
                        val dontAsk = ratingPrefs.getBoolean("dont_ask", false)
                        if (!dontAsk) {
                            val askLater = ratingPrefs.getBoolean("ask_later", false)
                            var show = !askLater
                            if (askLater) {
                                val lastLaterTs = ratingPrefs.getLong("ask_later_ts", 0)
                                // The gap must exceed 4,320,000 ms (72 minutes), and launchCount
                                // must be a multiple of 25. Two hours after "ask later", launch 50
                                // shows the prompt but launch 51 does not. A missing timestamp
                                // defaults to 0, so only the modulus then matters.
                                show = (System.currentTimeMillis() - lastLaterTs) > 72 * 60 * 1000L && launchCount % 25 == 0
                            }

                            // The network check comes last, so a missing connection just skips
                            // this call and sets no flags.
                            if (show && NetworkUtils.isNetworkAvailable(activity)) {
                                val f = RateAppDialogFragment()
                                FragmentNavigator.showDialogFragment(activity, f)
                            }
                        }
                    }
                }
            }
        }

    }
}
