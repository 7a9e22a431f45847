/*
 * Turns a route instruction into text for display or speech. A non-blank explicit text wins, and a
 * finish sign maps to a fixed string resource. Otherwise the sign's label is combined with the
 * street name, if one is present. shutdownTts releases the text-to-speech engine held in tts, if
 * one was set.
 */
package navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import res.AppStrings as ResIds
import app.routing.model.RouteInstruction
import app.util.Measurement

/**
 * Builds the text for route instructions.
 */
class InstructionTextBuilder {

    private var tts: TextToSpeech? = null
    private val formatter = Measurement()

    /**
     * Builds the instruction text suitable for output.
     * @param ctx A required `Context`.
     */
    fun getInstructionText(ctx: Context, instruction: RouteInstruction): String? {
        val instText = instruction.text
        if (!instText.isNullOrBlank()) {
            return instText
        }
        if (instruction.sign == RouteInstruction.InstructionType.Finish) {
            return ctx.getString(ResIds.FINISH)
        }
        // A sign whose label is null yields null, so callers must handle getting no text at all.
        val instSingText = instruction.sign.label(ctx) ?: return null
        val streetName = instruction.street
        return if (!streetName.isNullOrBlank()) {
            ctx.getString(ResIds.WITH_STREET, instSingText, streetName)
        } else {
            ctx.getString(ResIds.WITHOUT_STREET, instSingText)
        }
    }

    fun shutdownTts() {
        tts?.shutdown()
    }
}
