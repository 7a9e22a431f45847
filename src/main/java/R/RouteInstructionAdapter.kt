/*
 * Binds a list of route instructions to list rows. Each row shows its 1-based position, the
 * instruction text, the distance and duration travelled before the instruction starts, the turn
 * label, the contour index range and a turn sign. The cumulative values are recomputed on every
 * bind by summing the entries that come before the row. A tap on a row hands its instruction to
 * the callback supplied by the caller.
 */
package R

import app.routing.model.RouteInstruction
import app.util.Measurement
import app.util.UnitFormatter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.AppResourceIdsA
import com.miberen.mapapp.ViewIds
import com.miberen.views.RouteSignView

class RouteInstructionAdapter(
    private val ctx: Context,
    private val instructions: List<RouteInstruction>,
    private val cb: (RouteInstruction) -> Unit
) : RecyclerView.Adapter<RouteInstructionAdapter.InstructionViewHolder>() {

    /**
     * One Measurement instance is reused for every row's distance text.
     */
    private val formatter = Measurement()
    private val inflater = LayoutInflater.from(ctx)

    /**
     * Sums the distances of all earlier entries, so for distances 100, 250 and 40 the third row
     * shows 350. indexOf finds the first equal entry, and a missing instruction gives position -1,
     * an empty loop and 0.
     */
    private fun distanceBefore(instruction: RouteInstruction): Double {
        val pos = instructions.indexOf(instruction)
        var sum = 0.0
        for (i in 0 until pos) {
            sum += instructions[i].distance()
        }

        return sum
    }

    /**
     * Works like distanceBefore, so durations 30 and 45 give 75 for the third row.
     */
    private fun durationBefore(instruction: RouteInstruction): Long {
        val pos = instructions.indexOf(instruction)
        var sum = 0L
        for (i in 0 until pos) {
            sum += instructions[i].duration()
        }

        return sum
    }

    /**
     * Falls back to the turn label, and to an empty string when that label is null, if the text is
     * null or blank.
     */
    private fun instructionText(instruction: RouteInstruction): String {
        val text = instruction.text
        if (text != null && !text.isBlank()) {
            return text
        }

        return instruction.turn().label(ctx) ?: ""
    }

    override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
        val instr = instructions[position]
        holder.indexView.text = (position + 1).toString()
        holder.nameView.text =  instructionText(instr)
        val dist = distanceBefore(instr)
        holder.distanceView.text = UnitFormatter.formatShortDistance(dist, formatter).formatWithUnit(ctx, Measurement.LabelStyle.SHORT)
        holder.durationView.text = UnitFormatter.formatDuration(durationBefore(instr))
        holder.hintView.text = instr.turn().label(ctx) ?: ""

        // Shows the contour index range, for example "12-30".
        holder.coordsView.text = instr.startIndex().toString() + "-" + instr.endIndex()
        holder.routeSignView.setTurnInstruction(instr)

        // The listener is set again on each bind, so a recycled row always reports the instruction
        // it currently shows.
        holder.itemView.setOnClickListener {
            cb(instr)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
        val view = inflater.inflate(AppResourceIdsA.listItemRouteInstruction, parent, false)
        return InstructionViewHolder(view)
    }

    override fun getItemCount(): Int = instructions.size

    /**
     * Looks up each row's views once, when the row is inflated.
     */
    class InstructionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indexView: TextView = itemView.findViewById(ViewIds.tvIndex)
        val nameView: TextView = itemView.findViewById(ViewIds.tvName)
        val distanceView: TextView = itemView.findViewById(ViewIds.tvDistance)
        val durationView: TextView = itemView.findViewById(ViewIds.tvDuration)
        val coordsView: TextView = itemView.findViewById(ViewIds.tvCoords)
        val hintView: TextView = itemView.findViewById(ViewIds.tvHint)
        val routeSignView: RouteSignView = itemView.findViewById(ViewIds.itemRouteSignView)
    }
}
