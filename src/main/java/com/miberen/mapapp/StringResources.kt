package com.miberen.mapapp

import android.content.Context

object StringResources {

    /** The string [resId] with [suffix] appended, e.g. an ellipsis for an item that opens a dialog. */
    @JvmStatic
    fun getWithSuffix(ctx: Context, resId: Int, suffix: String): String = ctx.getString(resId) + suffix
}
