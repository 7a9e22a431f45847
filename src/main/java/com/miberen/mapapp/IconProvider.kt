package com.miberen.mapapp

import androidx.annotation.DrawableRes

/** The drawable of a map icon by its id. */
object IconProvider {
    @DrawableRes
    fun getIconResId(iconId: Int): Int = MapIconProvider.SymbolType.fromId(iconId)?.drawableRes ?: 0
}
