/*
 * Holds the fixed list of route options used by BRouterEngine and maps BRouter turn codes to
 * instruction types. Each option combines a profile, a mode string, a provider name and a custom
 * name, and the custom name is sent as the BRouter profile. applyTurnInstruction sets the type
 * from turnTypeFromCode. For roundabouts it also reads the exit number from the tail of the code.
 */
package app.routing

import app.routing.model.RouteInstruction
import app.util.ErrorLogger
import com.miberen.mapapp.CM
import res.CheckIcons

/**
 * Utility object to standardize route profiles (see [RouteOption.RouteProfile]) used to identify
 * route types based upon directions api and/or other data access parameters
 */
object RouteProfiles {

    /**
     * Walking and hiking share "foot", and both cycling options share "bicycle"; their custom
     * names differ.
     */
    private val profiles = listOf(
            RouteOption(RouteOption.RouteProfile.FootWalking, "foot", CM.providerName("foot")).apply {
                priority = CheckIcons.footShortest
                customName = "shortest"
            },
            RouteOption(RouteOption.RouteProfile.FootHiking, "foot", CM.providerName("hike")).apply {
                priority = CheckIcons.hiking
                customName = "hiking-mountain"
            },
            RouteOption(RouteOption.RouteProfile.CyclingRegular, "bicycle", CM.providerName("bicycle")).apply {
                priority = CheckIcons.bicycle
                customName = "fastbike-verylowtraffic"
            },
            RouteOption(RouteOption.RouteProfile.CyclingMountain, "bicycle", CM.providerName("mtb")).apply {
                priority = CheckIcons.trekking
                customName = "trekking"
            },
            RouteOption(RouteOption.RouteProfile.DrivingCar, "motorcar", CM.providerName("car")).apply {
                priority = CheckIcons.carEco
                customName = "car-eco"
            }
    )

    fun applyTurnInstruction(instr: RouteInstruction, turn: String) {
        val type = turnTypeFromCode(turn)
        instr.type = type
        when (type) {
            RouteInstruction.InstructionType.UseRoundabout -> {
                // Exit digits follow the four-letter code: "RNDB3" gives exit 3 and angle 270.0,
                // while plain "RNDB" leaves both unchanged.
                if (turn.length > 4) {
                    try {
                        instr.exitNumber = turn.substring(4).toInt()
                        instr.angle = instr.exitNumber * 90.0
                        ErrorLogger.logDebug("Roundabout: exit ${instr.exitNumber}, ${instr.description}")
                    } catch (e: Exception) {
                        ErrorLogger.logError(e)
                    }
                }
            }
            else -> {}
        }
    }

    fun turnTypeFromCode(code: String): RouteInstruction.InstructionType {
        return when (code) {
            "TL" -> RouteInstruction.InstructionType.TurnLeft
            "TR" -> RouteInstruction.InstructionType.TurnRight
            "TSHL" -> RouteInstruction.InstructionType.TurnSharpLeft
            "TSHR" -> RouteInstruction.InstructionType.TurnSharpRight
            "TSLL" -> RouteInstruction.InstructionType.TurnSlightLeft
            "TSLR" -> RouteInstruction.InstructionType.TurnSlightRight
            "KL" -> RouteInstruction.InstructionType.KeepLeft
            "KR" -> RouteInstruction.InstructionType.KeepRight
            "TU" -> RouteInstruction.InstructionType.UTurn
            "TRU" -> RouteInstruction.InstructionType.UTurnRight
            "C" -> RouteInstruction.InstructionType.Continue
            "RNDB" -> RouteInstruction.InstructionType.UseRoundabout
            "OFFR" -> RouteInstruction.InstructionType.OffRoute
            else -> {
                // Codes not matched exactly still count as roundabouts if they contain "RNDB"
                // anywhere; anything else, including an empty code, is Undefined.
                when {
                    code.contains("RNDB") -> RouteInstruction.InstructionType.UseRoundabout
                    else -> RouteInstruction.InstructionType.Undefined
                }
            }
        }
    }

    /**
     * The same list is returned each time, and its options have mutable fields, so a change is
     * seen by every caller.
     */
    fun getProfiles() = profiles
}
