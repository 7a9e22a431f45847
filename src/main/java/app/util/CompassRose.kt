package app.util

import android.content.Context

/** Labels of the compass units a direction can be shown in (pref `cb_units_compass_list`). */
object CompassRose {

    /** The unit of [setting] (see [UnitFormatter.setCompassUnit]); unknown values give degrees. */
    fun getPointsLabel(ctx: Context, setting: Int): String {
        val unit = when (setting) {
            UnitFormatter.COMPASS_MILS_NATO -> Measurement.Unit.MILS_NATO_6400
            UnitFormatter.COMPASS_MILS_6000 -> Measurement.Unit.MILS_NAUTICAL
            else -> Measurement.Unit.DEGREES
        }
        return Measurement.labelFor(ctx, unit, Measurement.LabelStyle.SHORT)
    }
}
