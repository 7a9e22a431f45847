/*
 * Builds the default list of integer field codes for a set of views, along with a preference name
 * that depends on the layout orientation. Each nested preset computes its defaults in its
 * companion before the base constructor runs, keeping only as many codes as there are views. One
 * code in every preset comes from the user's coordinate-format preference. The base init validates
 * the arguments and derives prefsName, and the getters hand back the stored objects themselves.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.View
import androidx.preference.PreferenceManager

/**
 * Base class for presets of the data fields shown in a set of views
 */
abstract class MapViewPreset(
        ctx: Context,
        /**
         * the views showing the fields
         */
        private val views: ArrayList<View>,
        /**
         * the default set of displayed "fields"
         */
        private val defFields: ArrayList<Int>,
        /**
         * the base of the preference name, extended by the orientation of the layout.
         */
        baseName: String?
) {

    /**
     * Returns the same list the preset holds, so a caller that changes it changes this preset's
     * defaults.
     */
    fun getFields() = defFields

    fun getViews() = views

    /**
     * prefsName is assigned once in init and never reassigned.
     */
    fun getPrefsName() = prefsName

    /**
     * The name of the shared preference based on whether this is the landscape or the portrait layout on this device
     */
    private val prefsName: String

    init {
        // The defaults are capped at views.size, so an empty views list also produces an empty
        // defaults list, and the preset is rejected either way.
        if (views.isEmpty() || defFields.isEmpty()) throw IllegalArgumentException()
        if (baseName == null) throw IllegalArgumentException()

        // Reads the boolean resource from the given context's resources, so the suffix follows the
        // configuration that context reports.
        val isLandscape = ctx.resources.getBoolean(R.bool.is_landscape)

        // For example, base name "omDfNav" with is_landscape true gives "omDfNav_land", and with
        // false gives "omDfNav_port".
        prefsName = StringBuilder(baseName).append(if (isLandscape) "_land" else "_port").toString()
    }

    /**
     * Preset for navigation.
     */
    class NavigationPreset(ctx: Context, views: ArrayList<View>) : MapViewPreset(ctx, views, createFields(ctx, views.size), "omDfNav") {

        companion object {
            /**
             * Order sets priority: with three views, only 32, 34 and 56 are kept, and the
             * coordinate-format code is dropped.
             */
            private fun createFields(ctx: Context, max: Int): ArrayList<Int> {
                val fields = ArrayList<Int>()
                addIfRoom(fields, max, 32)
                addIfRoom(fields, max, 34)
                addIfRoom(fields, max, 56)
                addIfRoom(fields, max, 1)
                addIfRoom(fields, max, 8)
                addIfRoom(fields, max, getDefaultCoordFormat(ctx))
                return fields
            }
        }
    }

    /**
     * Preset stored under the given preference name.
     */
    class Spec(ctx: Context, views: MutableList<View>, prefsName: String) : MapViewPreset(ctx, views as? ArrayList<View> ?: ArrayList(views), createFields(ctx, views.size), prefsName) {

        companion object {
            /**
             * Spec wraps a non-ArrayList views list in a new ArrayList, but the cap comes from the
             * original list's size, which is the same. With four views, this list stops at 1, 2, 3
             * and 4, so the coordinate-format code needs at least five views.
             */
            private fun createFields(ctx: Context, max: Int): ArrayList<Int> {
                val fields = ArrayList<Int>()
                addIfRoom(fields, max, 1)
                addIfRoom(fields, max, 2)
                addIfRoom(fields, max, 3)
                addIfRoom(fields, max, 4)
                addIfRoom(fields, max, getDefaultCoordFormat(ctx))
                addIfRoom(fields, max, 19)
                addIfRoom(fields, max, 7)
                addIfRoom(fields, max, 8)
                addIfRoom(fields, max, 10)
                addIfRoom(fields, max, 52)
                addIfRoom(fields, max, 14)
                addIfRoom(fields, max, 15)
                addIfRoom(fields, max, 16)
                addIfRoom(fields, max, 18)
                addIfRoom(fields, max, 9)
                addIfRoom(fields, max, 28)
                addIfRoom(fields, max, 12)
                return fields
            }
        }
    }

    /**
     * Preset stored as "omDfGt".
     */
    class GotoPreset(ctx: Context, views: ArrayList<View>) : MapViewPreset(ctx, views, createFields(ctx, views.size), "omDfGt") {

        companion object {

            /**
             * With five views, the list is 16, 14, 7, 1 and 4, and the coordinate-format code is
             * left out.
             */
            private fun createFields(ctx: Context, max: Int): ArrayList<Int> {
                val fields = ArrayList<Int>()
                addIfRoom(fields, max, 16)
                addIfRoom(fields, max, 14)
                addIfRoom(fields, max, 7)
                addIfRoom(fields, max, 1)
                addIfRoom(fields, max, 4)
                addIfRoom(fields, max, getDefaultCoordFormat(ctx))
                return fields
            }
        }
    }

    /**
     * Preset stored as "omDfLocMe".
     */
    class LocateMePreset(ctx: Context, views: ArrayList<View>) : MapViewPreset(ctx, views, createFields(ctx, views.size), "omDfLocMe") {

        companion object {
            /**
             * The coordinate-format code comes first here, so it is kept whenever at least one
             * view exists.
             */
            private fun createFields(ctx: Context, max: Int): ArrayList<Int> {
                val fields = ArrayList<Int>()
                addIfRoom(fields, max, getDefaultCoordFormat(ctx))
                addIfRoom(fields, max, 7)
                addIfRoom(fields, max, 33)
                addIfRoom(fields, max, 19)
                addIfRoom(fields, max, 1)
                addIfRoom(fields, max, 3)
                return fields
            }
        }
    }

    /**
     * Preset stored as "omDfRt".
     */
    class RoutePreset(ctx: Context, views: ArrayList<View>) : MapViewPreset(ctx, views, createFields(ctx, views.size), "omDfRt") {

        companion object {

            /**
             * The coordinate-format code is the sixth entry, so it appears only with six or more
             * views.
             */
            private fun createFields(ctx: Context, max: Int): ArrayList<Int> {
                val fields = ArrayList<Int>()
                addIfRoom(fields, max, 16)
                addIfRoom(fields, max, 14)
                addIfRoom(fields, max, 32)
                addIfRoom(fields, max, 7)
                addIfRoom(fields, max, 1)
                addIfRoom(fields, max, getDefaultCoordFormat(ctx))
                return fields
            }
        }
    }

    /**
     * Preset stored as "omDfRc".
     */
    class DefaultPreset(ctx: Context, views: ArrayList<View>) : MapViewPreset(ctx, views, createFields(ctx, views.size), "omDfRc") {
        companion object {
            /**
             * With two views, only 1 and 24 are kept.
             */
            private fun createFields(ctx: Context, max: Int): ArrayList<Int> {
                val fields = ArrayList<Int>()
                addIfRoom(fields, max, 1)
                addIfRoom(fields, max, 24)
                addIfRoom(fields, max, 26)
                addIfRoom(fields, max, 2)
                addIfRoom(fields, max, 7)
                addIfRoom(fields, max, getDefaultCoordFormat(ctx))
                return fields
            }
        }
    }

    companion object {

        /**
         * Helper method to add a field constant if there is room in the list
         */
        fun addIfRoom(defaultFields: ArrayList<Int>, max: Int, value: Int): Boolean {
            // Once the list size reaches max, this returns false and adds nothing, and a max of
            // zero or less never adds. Values are not checked for duplicates.
            return if (defaultFields.size < max) {
                defaultFields.add(value)
                true
            } else false
        }

        /**
         * Returns the field for the coordinate format set in the preferences.
         */
        fun getDefaultCoordFormat(ctx: Context): Int {
            // When the key is absent, the default "pref_def_coords_latlon" matches neither listed
            // case and maps to 23, as does any other unrecognised value.
            val format = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString("pref_def_coord_format", "pref_def_coords_latlon")
            return when (format) {
                "pref_def_coords_mgrs" -> 41
                "pref_def_coords_utm" -> 40
                else -> 23
            }
        }
    }
}
