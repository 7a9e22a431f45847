package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

/** An image that works as the check box of a list row: checked is drawn with the checked state and a tint. */
class SelectableImageView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(ctx, attrs), Checkable {

    private var checked = false

    /** The view that shows the image (this one). */
    val imageView: ImageView get() = this

    override fun isChecked() = checked

    override fun setChecked(checked: Boolean) {
        if (this.checked == checked) return
        this.checked = checked
        refreshDrawableState()
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) mergeDrawableStates(state, CHECKED)
        return state
    }

    private companion object {
        val CHECKED = intArrayOf(android.R.attr.state_checked)
    }
}
