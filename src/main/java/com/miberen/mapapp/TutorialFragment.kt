/*
 * Runs a paged tutorial drawn over the map. Tutorial holds the page string resources and the
 * version number. TutorialFragment builds its views in code and steps through the pages with Next.
 * On Done or Skip it records the version in the default shared preferences and removes itself. The
 * current page index is its only state: it is saved under "page" and read back when the view is
 * rebuilt.
 */
package com.miberen.mapapp

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/** The map screen's first-start tutorial and the version of it a user has seen ("pres.tut.version"). */
object Tutorial {
    const val PREF_VERSION = "pres.tut.version"
    /**
     * The array order is the page order, and its size decides which page is last and so gets the
     * Done label.
     */
    private val PAGES = intArrayOf(R.string.tutorial_page_1, R.string.tutorial_page_2, R.string.tutorial_page_3, R.string.tutorial_page_4)

    /**
     * finish writes this number as the seen version.
     */
    fun currentVersion(): Int = 1

    fun pageCount(): Int = PAGES.size

    fun page(index: Int): Int = PAGES[index]
}

/** Shows the tutorial pages over the map; the last page or Skip stores the version as seen. */
class TutorialFragment : Fragment() {

    private var page = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Restores the page after the view is recreated; with no saved state the tutorial starts
        // at page 0.
        page = savedInstanceState?.getInt("page") ?: 0
        val ctx = inflater.context
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        val text = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
        }
        val next = Button(ctx)
        val skip = Button(ctx).apply { setText(R.string.tutorial_skip) }
        // Refreshes both views from page: with four pages, index 3 is the last, so Next reads
        // Done.
        fun show() {
            text.setText(Tutorial.page(page))
            next.setText(if (page == Tutorial.pageCount() - 1) R.string.done else R.string.tutorial_next)
        }
        next.setOnClickListener {
            if (page < Tutorial.pageCount() - 1) {
                page++
                show()
            } else {
                finish()
            }
        }
        skip.setOnClickListener { finish() }
        show()
        val buttons = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER
            addView(skip)
            addView(next)
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xcc000000.toInt())
            // Being clickable, the dimmed layer consumes taps, so they do not fall through to the
            // views below it.
            isClickable = true
            addView(text)
            addView(buttons)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("page", page)
    }

    private fun finish() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
            .putInt(Tutorial.PREF_VERSION, Tutorial.currentVersion()).apply()
        // The version is written before the removal, and commitAllowingStateLoss does not throw if
        // the activity's state was already saved.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }
}
