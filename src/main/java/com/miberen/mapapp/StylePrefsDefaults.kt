/*
 * Keeps default line widths, colors and a flag for map styles in a map keyed by preference key,
 * filled once from app resources when an instance is constructed. Instances come from the
 * companion, which is given the private constructor reference, so callers never construct one
 * directly. The companion's static getters read the user's stored values and fall back to resource
 * dimensions when nothing is stored. setDefaults copies a fixed set of map entries into the given
 * preferences and records, in a separate private preferences file, that it has done so. getIntPref
 * reads a stored int and uses the map entry as its fallback.
 */
package com.miberen.mapapp

import overlays.NavRouteOverlay
import app.util.logError
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.LineWidthUtils
import res.ColorRes
import res.DimenRes

/**
 * Default values for a bunch of style related preferences.
 *
 * Contains persisted values for line width and color for
 * * live tracking
 * * routes
 * * tracks
 * * location overlay
 * It gets initialized with default values based on the given context.
 */
class StylePrefsDefaults private constructor(context: Context) {

    /**
     * Holds Int widths and colors, a Float route edit width and a Boolean flag; entries are
     * written only in init, so later reads see a fixed set of keys.
     */
    private val defaults: HashMap<String, Any?> = HashMap()

    /**
     * The constructor reference is passed to SingletonHolder, whose code decides when an instance
     * is created from the given Context.
     */
    companion object : SingletonHolder<StylePrefsDefaults, Context>(::StylePrefsDefaults) {

        // The grid keys are read only by the companion getters below and have no entry in the
        // defaults map.
        private const val PREF_KEY_GRIDOVERLAY_LABEL_SIZE = "list_gridoverlay_labelsize"
        private const val PREF_KEY_GRIDOVERLAY_LINE_WIDTH = "pref_gridoverlay_line_width"
        private const val PREF_KEY_GRIDOVERLAY_LINE_COLOR = "pref_gridoverlay_line_color"

        private const val PREF_KEY_LOC_OVERLAY_STYLE_LINE_WIDTH_INT = "pref_loc_overlay_style_line_width_int"
        private const val PREF_KEY_LOC_OVERLAY_STYLE_COLOR = "pref_loc_overlay_style_color"

        private const val PREF_KEY_LIVE_TRACK_STYLE_LINE_WIDTH_INT = "pref_live_track_style_line_width_int"
        private const val PREF_KEY_LIVE_TRACK_STYLE_COLOR = "pref_live_track_style_color"

        private const val PREF_KEY_TRACK_STYLE_LINE_WIDTH_INT = "pref_track_style_line_width_int"
        private const val PREF_KEY_TRACK_STYLE_COLOR = "pref_track_style_color"

        private const val PREF_KEY_ROUTE_STYLE_LINE_WIDTH_INT = "pref_route_style_line_width_int"
        private const val PREF_KEY_ROUTE_STYLE_COLOR = "pref_route_style_color"

        // These two entries are stored in the map by init, but setDefaults does not write them, so
        // they are reachable only through getValue.
        private const val PREF_KEY_ROUTE_EDIT_STYLE_WIDTH = "pref_route_edit_style_width"
        private const val PREF_KEY_ROUTE_EDIT_STYLE_COLOR = "pref_route_edit_style_color"

        private const val PREF_KEY_ROUTE_NAV_STYLE_LINE_WIDTH_INT = "pref_route_nav_style_line_width_int"
        private const val PREF_KEY_ROUTE_NAV_STYLE_COLOR = "pref_route_nav_style_color"

        private const val PREF_KEY_LIVE_TRACK_STYLE_TYPE_BC = "pref_live_track_style_type_bc"

        // Any stored string other than "small" or "large" falls to the medium size, and so does a
        // missing value, because of the elvis fallback.
        fun getGridLabelSize(ctx: Context, prefs: SharedPreferences): Float {
            val labelSizeStr = prefs.getString(PREF_KEY_GRIDOVERLAY_LABEL_SIZE, "medium") ?: "medium"
            val res = ctx.resources
            return when (labelSizeStr) {
                "small" -> res.getDimension(DimenRes.gridLabelSmall)
                "large" -> res.getDimension(DimenRes.gridLabelLarge)
                else -> res.getDimension(DimenRes.gridLabelMedium)
            }
        }

        fun getGridLineColor(ctx: Context, prefs: SharedPreferences): Int {
            return prefs.getInt(PREF_KEY_GRIDOVERLAY_LINE_COLOR, ContextCompat.getColor(ctx, MapAppColorIds.gridLineColor))
        }

        // "thin" scales the thin dimension by 0.66, so a 3px resource gives 1.98px; a missing or
        // unknown value gives the normal width.
        fun getGridLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val lineWidthStr = prefs.getString(PREF_KEY_GRIDOVERLAY_LINE_WIDTH, "normal")
            val res = ctx.resources
            return when (lineWidthStr) {
                "thin" -> res.getDimension(DimenRes.gridLineThin) * 0.66f
                "wide" -> res.getDimension(MapAppDimenIds.gridLineWidthWide)
                else -> res.getDimension(MapAppDimenIds.gridLineWidthNormal)
            }
        }

        // A null or unrecognised value maps to LATLON, the same as "latlon".
        fun getCoordinateFormat(v: String?): CoordinateGridOverlay.CoordinateType {
            return when (v) {
                "latlon" -> CoordinateGridOverlay.CoordinateType.LATLON
                "utm" -> CoordinateGridOverlay.CoordinateType.UTM
                "mgrs" -> CoordinateGridOverlay.CoordinateType.MGRS
                "proj4" -> CoordinateGridOverlay.CoordinateType.PROJ4
                else -> CoordinateGridOverlay.CoordinateType.LATLON
            }
        }

        // -1 is the "nothing stored" sentinel, and then the plain resource width is returned
        // without decoding. Once setDefaults has run, an encoded int is stored, so the decode path
        // is taken from then on.
        fun getLiveTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val liveTrackWidth = prefs.getInt(PREF_KEY_LIVE_TRACK_STYLE_LINE_WIDTH_INT, -1)
            val res = ctx.resources
            if (liveTrackWidth == -1) {
                return res.getDimension(MapAppDimenIds.liveTrackLineWidth)
            }

            val minWidth = res.getDimension(MapAppDimenIds.liveTrackLineWidthMin)
            val maxWidth = res.getDimension(MapAppDimenIds.liveTrackLineWidthMax)
            // The stored int is turned back into pixels within the min and max dimensions by
            // LineWidthUtils, the reverse of the encodeWidth call in init.
            return LineWidthUtils.decodeWidth(liveTrackWidth, minWidth, maxWidth)
        }

        // Same sentinel-then-decode pattern as the live track width, using the location overlay
        // key and dimensions.
        fun getLocOverlayLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val width = prefs.getInt(PREF_KEY_LOC_OVERLAY_STYLE_LINE_WIDTH_INT, -1)
            val res = ctx.resources
            if (width == -1) {
                return res.getDimension(MapAppDimenIds.locOverlayLineWidth)
            }

            val minWidth = res.getDimension(MapAppDimenIds.locOverlayLineWidthMin)
            val maxWidth = res.getDimension(MapAppDimenIds.locOverlayLineWidthMax)
            return LineWidthUtils.decodeWidth(width, minWidth, maxWidth)
        }

        // Same pattern with the route navigation key and dimensions; the local variable name does
        // not match the key it reads.
        fun getRouteNavLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val liveTrackWidth = prefs.getInt(PREF_KEY_ROUTE_NAV_STYLE_LINE_WIDTH_INT, -1)
            val res = ctx.resources
            if (liveTrackWidth == -1) {
                return res.getDimension(MapAppDimenIds.routeNavLineWidth)
            }

            val minWidth = res.getDimension(MapAppDimenIds.routeNavLineWidthMin)
            val maxWidth = res.getDimension(MapAppDimenIds.routeNavLineWidthMax)
            return LineWidthUtils.decodeWidth(liveTrackWidth, minWidth, maxWidth)
        }

        fun getRouteLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val routeWidth = prefs.getInt(PREF_KEY_ROUTE_STYLE_LINE_WIDTH_INT, -1)
            val res = ctx.resources
            if (routeWidth == -1) {
                return res.getDimension(MapAppDimenIds.routeLineWidth)
            }

            val minWidth = res.getDimension(MapAppDimenIds.routeLineWidthMin)
            val maxWidth = res.getDimension(MapAppDimenIds.routeLineWidthMax)
            return LineWidthUtils.decodeWidth(routeWidth, minWidth, maxWidth)
        }

        fun getTrackLineWidth(ctx: Context, prefs: SharedPreferences): Float {
            val routeWidth = prefs.getInt(PREF_KEY_TRACK_STYLE_LINE_WIDTH_INT, -1)
            val res = ctx.resources
            if (routeWidth == -1) {
                return res.getDimension(MapAppDimenIds.trackLineWidth)
            }

            val minWidth = res.getDimension(MapAppDimenIds.trackLineWidthMin)
            val maxWidth = res.getDimension(MapAppDimenIds.trackLineWidthMax)
            return LineWidthUtils.decodeWidth(routeWidth, minWidth, maxWidth)
        }

        // The stored int counts hundredths added to a base of 1, so 50 gives 1.5 and a missing
        // value gives 1.0.
        fun getWaypointSize(prefs: SharedPreferences): Float {
            return 1f + (prefs.getInt("wp.size_100", 0) / 100f)
        }
    }

    /**
     * Width defaults are stored in encoded int form with their own min and max bounds, so the
     * decode in the companion getters turns them back into the resource widths. Colors are stored
     * as resolved ARGB ints.
     */
    init {
        val res = context.resources
        this.defaults[PREF_KEY_LOC_OVERLAY_STYLE_LINE_WIDTH_INT] =
            LineWidthUtils.encodeWidth(res.getDimension(MapAppDimenIds.locOverlayLineWidth), res.getDimension(MapAppDimenIds.locOverlayLineWidthMin), res.getDimension(MapAppDimenIds.locOverlayLineWidthMax))
        this.defaults[PREF_KEY_LOC_OVERLAY_STYLE_COLOR] = ContextCompat.getColor(context, ColorRes.locOverlayLineColor)
        this.defaults[PREF_KEY_LIVE_TRACK_STYLE_LINE_WIDTH_INT] =
            LineWidthUtils.encodeWidth(res.getDimension(MapAppDimenIds.liveTrackLineWidth), res.getDimension(MapAppDimenIds.liveTrackLineWidthMin), res.getDimension(MapAppDimenIds.liveTrackLineWidthMax))
        this.defaults[PREF_KEY_LIVE_TRACK_STYLE_COLOR] =
            ContextCompat.getColor(context, MapAppColorIds.liveTrackColor)
        this.defaults[PREF_KEY_LIVE_TRACK_STYLE_TYPE_BC] = false
        this.defaults[PREF_KEY_TRACK_STYLE_LINE_WIDTH_INT] =
            LineWidthUtils.encodeWidth(res.getDimension(MapAppDimenIds.trackLineWidth), res.getDimension(MapAppDimenIds.trackLineWidthMin), res.getDimension(MapAppDimenIds.trackLineWidthMax))
        this.defaults[PREF_KEY_TRACK_STYLE_COLOR] = ContextCompat.getColor(context, MapAppColorIds.trackColor)
        this.defaults[PREF_KEY_ROUTE_STYLE_LINE_WIDTH_INT] =
            LineWidthUtils.encodeWidth(res.getDimension(MapAppDimenIds.routeLineWidth), res.getDimension(MapAppDimenIds.routeLineWidthMin), res.getDimension(MapAppDimenIds.routeLineWidthMax))
        this.defaults[PREF_KEY_ROUTE_STYLE_COLOR] = ContextCompat.getColor(context, MapAppColorIds.routeColor)
        // This width is stored as a raw Float dimension rather than an encoded int.
        this.defaults[PREF_KEY_ROUTE_EDIT_STYLE_WIDTH] = res.getDimension(DimenRes.routeEditWidth)
        this.defaults[PREF_KEY_ROUTE_EDIT_STYLE_COLOR] = ContextCompat.getColor(context, ColorRes.routeEditLineColor)
        this.defaults[PREF_KEY_ROUTE_NAV_STYLE_LINE_WIDTH_INT] =
            LineWidthUtils.encodeWidth(res.getDimension(MapAppDimenIds.routeNavLineWidth), res.getDimension(MapAppDimenIds.routeNavLineWidthMin), res.getDimension(MapAppDimenIds.routeNavLineWidthMax))
        this.defaults[PREF_KEY_ROUTE_NAV_STYLE_COLOR] = NavRouteOverlay.getDefaultColor(context)
    }

    /**
     * Put value for the requested key.
     * @param editor The [SharedPreferences.Editor]
     * @param key The preference key.
     */
    private fun putValue(editor: SharedPreferences.Editor, key: String) {
        // The value is also null for a key that has no entry, and that case is logged the same
        // way.
        val value = defaults[key]
        if (value == null) {
            @Suppress("KotlinConstantConditions")
            logError(IllegalArgumentException("val($key) must not be null!")) // If somehow there is a null entry!
            return
        }

        // The value is written with the editor method that matches its runtime type; any other
        // type is logged and skipped, leaving that key unwritten.
        when (value) {
            is Float -> editor.putFloat(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> logError(IllegalArgumentException("unsupported type val($key)!"))
        }
    }

    /**
     * Get the default value for this preference key.
     * @param pKey The preference key.
     * @return The default value or null is there is none.
     */
    fun getValue(pKey: String): Any? {
        // Returns null for keys the map has no entry for, such as the grid keys.
        return defaults[pKey]
    }

    /**
     * Get an Integer value either from the SharedPreferences or the default.
     *
     * @param prefs The [SharedPreferences] to query the pref value.
     * @param pkey The prefence key.
     *
     * @return Returns the value for the preference or the default value.
     *
     * @throws IllegalStateException Thrown when either there is no default value or it does not match to a [Integer] type.
     */
    @Throws(IllegalStateException::class)
    fun getIntPref(prefs: SharedPreferences, pkey: String): Int {
        // A key without a default fails here before SharedPreferences is touched.
        val defValue = getValue(pkey) ?: throw IllegalStateException("No default value for $pkey")
        try {
            // The cast throws ClassCastException when the default is a Float or Boolean, and
            // SharedPreferences.getInt throws it when the stored value is not an int; both become
            // IllegalStateException.
            return prefs.getInt(pkey, defValue as Int)
        } catch (e: ClassCastException) {
            throw IllegalStateException("Default value type not fitting for key $pkey")
        }
    }

    /**
     * Set all style pref default values.
     *
     * @param ctx The [Context] to query the current default values.
     * @param prefs The [SharedPreferences] to write to.
     * @param forced Set the defaults persisted even the defaults were set before.
     */
    fun setDefaults(ctx: Context, prefs: SharedPreferences, forced: Boolean) {
        // The "already set" flag lives in its own private file, apart from the preferences being
        // written, so clearing those preferences leaves the flag in place.
        val privPrefs = ctx.getSharedPreferences("_colors_and_style", Context.MODE_PRIVATE)
        // Without forced, the defaults are written only on the first call; later calls do nothing
        // even if the resources have changed.
        if (forced || !privPrefs.getBoolean("_has_set_default_values", false)) {
            val editor = prefs.edit()
            putValue(editor, PREF_KEY_LOC_OVERLAY_STYLE_LINE_WIDTH_INT)
            putValue(editor, PREF_KEY_LOC_OVERLAY_STYLE_COLOR)
            putValue(editor, PREF_KEY_LIVE_TRACK_STYLE_LINE_WIDTH_INT)
            putValue(editor, PREF_KEY_LIVE_TRACK_STYLE_COLOR)
            putValue(editor, PREF_KEY_LIVE_TRACK_STYLE_TYPE_BC)
            putValue(editor, PREF_KEY_TRACK_STYLE_LINE_WIDTH_INT)
            putValue(editor, PREF_KEY_TRACK_STYLE_COLOR)
            putValue(editor, PREF_KEY_ROUTE_STYLE_LINE_WIDTH_INT)
            putValue(editor, PREF_KEY_ROUTE_STYLE_COLOR)
            putValue(editor, PREF_KEY_ROUTE_NAV_STYLE_LINE_WIDTH_INT)
            putValue(editor, PREF_KEY_ROUTE_NAV_STYLE_COLOR)
            // apply commits the edit to memory at once and writes it to disk in the background, so
            // reads through prefs see the new values straight away.
            editor.apply()

            // The flag is set only after the style edit has been applied, in a separate edit on
            // the private file.
            privPrefs.edit().putBoolean("_has_set_default_values", true).apply()
        }
    }
}
