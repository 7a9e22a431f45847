package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** A button that fades in when shown and fades out when hidden. */
class FadeButton @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : FloatingActionButton(ctx, attrs) {

    override fun show() {
        if (visibility == View.VISIBLE && alpha == 1f) return
        animate().cancel()
        alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).setDuration(FADE_MS).start()
    }

    override fun hide() {
        if (visibility != View.VISIBLE) return
        animate().cancel()
        animate().alpha(0f).setDuration(FADE_MS).withEndAction { visibility = View.GONE }.start()
    }

    companion object {
        private const val FADE_MS = 250L
    }
}
