/*
 * Builds its panel in code: a vertical layout with a larger instruction line above a status line.
 * updateNavigationInfo writes the target and status text and stores the latest instruction string.
 * The instruction line shows only when instructions are switched on and that string is non-empty.
 * The string outlives the views, so a recreated view shows it again, and calls made while no view
 * exists only update the fields.
 */
package nav

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.util.UnitFormatter
import com.miberen.mapapp.R
import navigation.NavigationState
import navigation.NavigationStatus

/**
 * The panel over the map while the tracking service guides along a route or track: where it heads, the distance
 * travelled and, when instructions are visible, the next turn instruction.
 */
class NavSupportFragment : Fragment() {

    private var instructionsVisible = true
    private var statusView: TextView? = null
    private var instructionView: TextView? = null
    /**
     * Kept outside the views so onCreateView can restore it.
     */
    private var lastInstruction: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val pad = (8 * ctx.resources.displayMetrics.density).toInt()
        fun line(sizeSp: Float) = TextView(ctx).apply {
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        }
        statusView = line(14f)
        instructionView = line(18f).apply { text = lastInstruction }
        // Run before the views are added, so an empty instruction starts out hidden.
        applyVisibility()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.argb(0xCC, 0x21, 0x21, 0x21))
            setPadding(pad, pad, pad, pad)
            addView(instructionView)
            addView(statusView)
        }
    }

    override fun onDestroyView() {
        // Later calls reach the views through ?., so after this they only change the fields.
        statusView = null
        instructionView = null
        super.onDestroyView()
    }

    fun setInstructionsVisible(visible: Boolean) {
        instructionsVisible = visible
        applyVisibility()
    }

    fun showInstructions() = setInstructionsVisible(true)

    fun hideInstructions() = setInstructionsVisible(false)

    /** Shows the guidance state [info] reported by the tracking service. */
    fun updateNavigationInfo(ctx: Context, info: NavigationState) {
        // Falls back to the destination's "name" tag, the same key Waypoint.getGeoPoint writes.
        val target = info.name ?: info.destination?.getTag("name")
        val travelled = UnitFormatter.formatShortDistance(info.traveled, null).formatWithUnit(ctx)
        // Either the arrived flag or the Arrived status counts as arrival.
        val status = if (info.isArrived || info.state == NavigationStatus.Arrived) ctx.getString(R.string.nav_arrived)
        else ctx.getString(R.string.nav_travelled, travelled)
        // A null or blank target shows the status alone; otherwise e.g. "Home · Arrived".
        statusView?.text = if (target.isNullOrBlank()) status else "$target · $status"
        // Nulls are dropped and the parts joined with two spaces: text "Turn left" with no extra
        // gives "Turn left"; both null give "", which hides the line. Each update replaces the
        // previous instruction.
        lastInstruction = info.takeInstruction()?.let { instr -> listOfNotNull(instr.text, instr.extra).joinToString("  ") }
        instructionView?.text = lastInstruction
        applyVisibility()
    }

    /** Forgets the shown instruction; the panel is about to go. */
    fun release() {
        lastInstruction = null
        instructionView?.text = null
    }

    private fun applyVisibility() {
        // Both conditions must hold; a null or empty instruction hides the line even when
        // instructions are switched on.
        instructionView?.visibility = if (instructionsVisible && !lastInstruction.isNullOrEmpty()) View.VISIBLE else View.GONE
    }
}
