package com.miberen.mapapp.ui

import android.content.Context
import android.widget.ArrayAdapter

/** A list adapter over [items] whose rows may hand taps on an item to an [ActionHandler]. */
abstract class ObjectArrayAdapter<T>(ctx: Context, items: List<T>) : ArrayAdapter<T>(ctx, 0, items) {

    fun interface ActionHandler<T> {
        fun onItemClick(item: T)
    }

    private var actionHandler: ActionHandler<T>? = null

    fun getActionHandler(): ActionHandler<T>? = actionHandler

    fun setActionHandler(handler: ActionHandler<T>?) {
        actionHandler = handler
    }
}
