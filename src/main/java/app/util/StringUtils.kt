package app.util

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned

/** Small text helpers. */
object StringUtils {

    /** [s] cut to at most [maxLength] characters, the cut marked with an ellipsis. */
    fun truncate(s: String, maxLength: Int): String =
        if (s.length <= maxLength) s else s.substring(0, maxLength - 1).trimEnd() + "\u2026"

    fun join(items: Array<out Any?>, separator: String = ", "): String = items.joinToString(separator)

    /** The parts written one after the other. */
    fun format(vararg parts: Any?): String = parts.joinToString("")

    fun getString(ctx: Context, resId: Int): String = ctx.getString(resId)

    @Suppress("DEPRECATION")
    fun fromHtml(html: String): Spanned =
        if (Build.VERSION.SDK_INT >= 24) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else Html.fromHtml(html)

    fun toSpanned(html: String): Spanned = fromHtml(html)

    /** Details text for display: markup is rendered, plain text is shown trimmed. */
    fun formatText(s: String): CharSequence = if (s.contains('<')) fromHtml(s) else s.trim()
}
