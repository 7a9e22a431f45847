package com.miberen.mapapp.prefs

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * A colour stored as an int. A tap asks the fragment's onDisplayPreferenceDialog, which opens the colour
 * palette; the chosen colour shows as the preference's icon.
 */
class ColorPalettePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DialogPreference(context, attrs) {

    override fun onAttached() {
        super.onAttached()
        refresh()
    }

    /** Shows the stored colour again, e.g. after it was changed. */
    fun refresh() {
        val stored = sharedPreferences?.takeIf { it.contains(key) }?.getInt(key, 0)
        icon = stored?.let { color ->
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
                val size = (24 * context.resources.displayMetrics.density).toInt()
                setSize(size, size)
            }
        }
    }
}
