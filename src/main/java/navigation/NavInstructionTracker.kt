/*
 * Decides, from the distance to the current instruction point, whether an instruction should be
 * shown and whether it should be spoken. Setting currentInstruction drops the cached display
 * object and, when the point changes, clears the announcement flags. getInstructionAt reuses one
 * cached NavInstruction and refreshes its distance text. getSpokenText returns text only once per
 * point. Both return null when there is no instruction, when its point is passed, or when the
 * distance is beyond the configured threshold.
 */
package navigation

import android.content.Context
import app.util.ErrorLogger
import app.util.Measurement
import app.util.UnitFormatter

class NavInstructionTracker(private val navInstructionsConfig: NavInstructionsConfig) {

    private val textBuilder = InstructionTextBuilder()

    private var cachedInstruction: NavInstruction? = null

    /**
     * The current instruction on the track in progressing mode.
     */
    var currentInstruction: MapOverlay? = null
        set(value) {
            alertShown = false
            cachedInstruction = null

            // Reset the announcement flags when the instruction point changes.
            if (field == null || field?.point != value?.point) {
                warningSent = false
                approachAnnounced = false
            }

            field = value
            app.util.ErrorLogger.i("NavInstrCoord: currentInstruction: $value")
        }

    private var alertShown = false
    private var warningSent = false

    private val distanceFormatter = app.util.Measurement()

    private var approachAnnounced = false

    fun getInstructionAt(ctx: Context, distance: Double): NavInstruction? {
        val inst = currentInstruction?.instruction
        if (inst != null && currentInstruction?.point?.isPassed != true) {
            //show the instruction text within the alert distance
            if (distance <= navInstructionsConfig.alertDistance()) {
                if (cachedInstruction == null) {
                    cachedInstruction = NavInstruction(inst)
                }
                // extra is rewritten on every call, so the cached instruction always carries the
                // latest rounded distance, such as a shorter value on each approach.
                cachedInstruction?.extra = UnitFormatter.formatDistanceRounded(distance, null, distanceFormatter)
                    .formatWithUnit(ctx, Measurement.LabelStyle.SHORT)
                return cachedInstruction
            }
        }
        return null
    }

    fun getSpokenText(ctx: Context, distance: Double): String? {
        val inst = currentInstruction?.instruction
        if (inst != null && currentInstruction?.point?.isPassed != true) {
            //speak the instruction text once within the spoken distance
            if (!approachAnnounced) {
                if (distance <= navInstructionsConfig.spokenDistance()) {
                    // The flag is set before returning, so later calls for the same point return
                    // null until currentInstruction moves to a different point.
                    approachAnnounced = true
                    return textBuilder.getInstructionText(ctx, inst)
                }
            }
        }
        return null
    }
}
