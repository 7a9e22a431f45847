/*
 * Maps a menu state integer to a MapAppDrawableIds value by testing flag values with
 * MenuFlags.isSet. Each function tests its values in a fixed order and returns the first match,
 * falling back to a default. getDescriptionRes tests three flags and then reads a style setting
 * from AppDatabase before choosing its default.
 */
package com.miberen.mapapp

import android.content.Context
import app.routes.AppDatabase
import app.util.MenuFlags

/**
 * Resolves resource ids from flag values. Utility class.
 */
object TextStyleResolver {

    /**
     * If isSet is true for both 16 and 512, titlePrimary is returned because 16 is tested first.
     */
    fun getTitleRes(menuState: Int) = if (MenuFlags.isSet(menuState, 16)) MapAppDrawableIds.titlePrimary
    else if (MenuFlags.isSet(menuState, 512)) MapAppDrawableIds.titleSecondary
    else MapAppDrawableIds.titleDefault

    fun getSubtitleRes(menuState: Int) = if (MenuFlags.isSet(menuState, 12)) MapAppDrawableIds.subtitlePrimary
    else if (MenuFlags.isSet(menuState, 4096)) MapAppDrawableIds.subtitleSecondary
    else MapAppDrawableIds.subtitleDefault

    fun getLabelRes(menuState: Int) = if (MenuFlags.isSet(menuState, 112)) MapAppDrawableIds.labelPrimary
    else if (MenuFlags.isSet(menuState, 3584)) MapAppDrawableIds.labelSecondary
    else MapAppDrawableIds.labelDefault

    /**
     * Same primary test value (32) as getColorRes, but the secondary value differs (512 here, 1024
     * there).
     */
    fun getIconRes(menuState: Int) = if (MenuFlags.isSet(menuState, 32)) MapAppDrawableIds.iconPrimary
    else if (MenuFlags.isSet(menuState, 512)) MapAppDrawableIds.iconSecondary
    else MapAppDrawableIds.iconDefault

    fun getColorRes(menuState: Int) = if (MenuFlags.isSet(menuState, 32)) MapAppDrawableIds.colorPrimary
    else if (MenuFlags.isSet(menuState, 1024)) MapAppDrawableIds.colorSecondary
    else MapAppDrawableIds.colorDefault

    /**
     * The database is read only when none of the three flags match.
     */
    fun getDescriptionRes(ctx: Context, menuState: Int) = if (MenuFlags.isSet(menuState, 2)) MapAppDrawableIds.descriptionPrimary
    else if (MenuFlags.isSet(menuState, 256)) MapAppDrawableIds.descriptionSecondary
    else if (MenuFlags.isSet(menuState, 128)) MapAppDrawableIds.descriptionTertiary
    else if (AppDatabase.getInstance(ctx).isAlternativeStyle()) MapAppDrawableIds.descriptionAlternative
    else MapAppDrawableIds.descriptionDefault
}
