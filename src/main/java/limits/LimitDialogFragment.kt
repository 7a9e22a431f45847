package limits

import android.content.Context
import app.waypoint.ui.MessageDialog
import com.miberen.mapapp.R

/**
 * Tells that a limit of the free version is reached. Argument `subtitle`: the limit in question.
 */
class LimitDialogFragment : MessageDialog() {

    override val negativeVisibleByDefault = false

    override fun title(ctx: Context): CharSequence = args.getString("title") ?: ctx.getString(R.string.dlg_limit_title)

    override fun message(ctx: Context): CharSequence =
        listOfNotNull(args.getString("subtitle"), ctx.getString(R.string.dlg_limit_msg)).joinToString("\n\n")
}
