package app.util

import android.content.Context
import android.view.View
import android.widget.TextView

/** Helpers for views that show optional content. */
object ViewUtils {

    /** Shows [text] in [tv], or hides [tv] when the text is null or blank. */
    fun setTextOrGone(tv: TextView?, text: CharSequence?) {
        tv ?: return
        if (text.isNullOrBlank()) {
            tv.visibility = View.GONE
        } else {
            tv.text = text
            tv.visibility = View.VISIBLE
        }
    }

    fun setTextOrHide(tv: TextView?, text: CharSequence?) = setTextOrGone(tv, text)
    fun setOptionalText(tv: TextView?, text: CharSequence?) = setTextOrGone(tv, text)
    fun bindText(tv: TextView?, text: CharSequence?) = setTextOrGone(tv, text)

    fun showView(ctx: Context?, view: View?) = SnackbarHelper.show(ctx, view)
}

/** Shows [text], or hides the view when it is null or blank. */
fun TextView.setTextOrHide(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)

/** Same as [setTextOrHide]: optional detail text. */
fun TextView.applyText(text: CharSequence?) = ViewUtils.setTextOrGone(this, text)
