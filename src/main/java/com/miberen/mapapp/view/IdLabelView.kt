/*
 * Hosts a label whose text lives in the first TextView child from the layout, and hides the whole
 * row whenever that text is null or blank.
 */
package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** The label of a search result (its kind, e.g. "City"); hidden while empty. */
class IdLabelView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : LinearLayout(ctx, attrs) {

    /**
     * Looked up on every access, so a child added after construction is still found; null while no
     * child is a TextView.
     */
    private val labelView: TextView?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is TextView } as TextView?

    var text: CharSequence?
        get() = labelView?.text
        set(value) {
            // With no TextView child the text is dropped, but the visibility below still follows
            // the value, so a non-blank value shows an empty row.
            labelView?.text = value
            visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        }
}
