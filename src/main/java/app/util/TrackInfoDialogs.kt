/*
 * Builds unit picker dialogs for measuring and a text summary of track metrics. Each picker entry
 * point creates one GroupPickerDialog.Groups and calls addGroupOptions once per group, in display
 * order. It then calls showDialog, which packs the groups into a Bundle and shows the dialog
 * through FragmentNavigator. The caller's request code goes into the arguments under "action".
 * describeTrackMetrics builds its string separately and wraps each value in a b tag.
 */
package app.util

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import app.measure.MeasureActionModeCallback
import dialogs.OptionsDialog as GroupPickerDialog
import res.AppStrings as PluralIds
import com.miberen.mapapp.StringIds
import common.CommonStrings

object TrackInfoDialogs {

    /** Keeps the screen of [activity] on while [on] (e.g. while measuring). */
    fun setKeepScreenOn(activity: android.app.Activity, on: Boolean) = util.ScreenLock.setActive(activity, on)

    /** The width of the screen in pixels. */
    fun screenWidth(ctx: Context): Int = ctx.resources.displayMetrics.widthPixels

    /**
     * Adds one group titled by the title string resource. Labels and states are appended together,
     * so the i-th label always belongs to the i-th UnitSavedState for the same unit.
     */
    private fun addGroupOptions(
        activity: FragmentActivity,
        groups: GroupPickerDialog.Groups,
        title: Int,
        values: List<Measurement.Unit>
    ) {
        val labels = mutableListOf<String>()
        val states = mutableListOf<MeasureActionModeCallback.UnitSavedState>()

        for (value in values) {
            // The CUSTOM unit gets the shared custom label. Every other unit gets
            // Measurement.fullLabel.
            if (value === Measurement.Unit.CUSTOM) {
                labels.add(activity.getString(CommonStrings.customLabel))
            } else {
                labels.add(Measurement.fullLabel(activity, value))
            }
            states.add(MeasureActionModeCallback.UnitSavedState(value))
        }

        groups.addGroup(activity.getString(title), labels, states)
    }

    /**
     * Wraps txt in an opening and closing tag, e.g. wrapTag("b", "5 km") gives "<b>5 km</b>".
     */
    private fun wrapTag(tag: String, txt: String): String {
        return "<$tag>$txt</$tag>"
    }

    private fun showDialog(
        activity: FragmentActivity,
        groups: GroupPickerDialog.Groups,
        requestCode: Int
    ) {

        // The arguments set "multislct" to false and carry the groups, the positive button text
        // and requestCode under "action".
        val dlg = GroupPickerDialog()
        val args = Bundle()
        args.putBoolean("multislct", false)
        args.putParcelable("groups", groups)
        args.putString("bt.pos.txt", activity.getString(StringIds.positiveButtonText))
        args.putInt("action", requestCode)
        dlg.arguments = args

        FragmentNavigator.show(activity, dlg)
    }

    /**
     * The custom entry comes first, then two groups of area units from Measurement.areaUnits(1)
     * and areaUnits(2).
     */
    fun showTwoGroupPicker(activity: FragmentActivity, requestCode: Int) {
        val groups = GroupPickerDialog.Groups()
        addGroupOptions(
            activity,
            groups,
            StringIds.customGroupTitle,
            CollectionUtils.singletonList(Measurement.Unit.CUSTOM)
        )
        addGroupOptions(activity, groups, StringIds.firstUnitGroupTitle, Measurement.areaUnits(1))
        addGroupOptions(activity, groups, StringIds.secondUnitGroupTitle, Measurement.areaUnits(2))
        showDialog(activity, groups, requestCode)
    }

    /**
     * Same layout as showTwoGroupPicker, but with three groups of length units.
     */
    fun showThreeGroupPicker(activity: FragmentActivity, requestCode: Int) {
        val groups = GroupPickerDialog.Groups()
        addGroupOptions(
            activity,
            groups,
            StringIds.customGroupTitle,
            CollectionUtils.singletonList(Measurement.Unit.CUSTOM)
        )
        addGroupOptions(activity, groups, StringIds.firstUnitGroupTitle, Measurement.lengthUnits(1))
        addGroupOptions(activity, groups, StringIds.secondUnitGroupTitle, Measurement.lengthUnits(2))
        addGroupOptions(activity, groups, StringIds.thirdUnitGroupTitle, Measurement.lengthUnits(3))
        showDialog(activity, groups, requestCode)
    }

    /**
     * Describe track metrics for user.
     *
     * @param ctx the Context.
     * @param trackMetrics the metrics to describe.
     * @param linebreak the string to be used as line break.
     * @return a describing string.
     */
    fun describeTrackMetrics(ctx: Context, trackMetrics: TrackMetrics, linebreak: String = " "): String {
        val sb = StringBuilder()

        val tracksCount = trackMetrics.tracks.size
        // The count line appears only for more than one track. For 3 tracks it adds the plural
        // count text and then linebreak. A single track starts straight with the distance.
        if (tracksCount > 1) {
            sb.append(ctx.resources.getQuantityString(PluralIds.trackCount, tracksCount, tracksCount))
            sb.append(linebreak)
        }

        // The linebreak is placed only between lines, so none follows the duration at the end.
        sb.append(ctx.getString(StringIds.distanceLabel)).append(": ").append(
            wrapTag(
                "b",
                UnitFormatter.formatShortDistance(trackMetrics.distance, null).toDisplayString(ctx)
            )
        )
        sb.append(linebreak)

        sb.append(ctx.getString(StringIds.durationLabel)).append(": ").append(
            wrapTag(
                "b",
                UnitFormatter.formatDurationText(trackMetrics.duration)
            )
        )

        return sb.toString()
    }
}
