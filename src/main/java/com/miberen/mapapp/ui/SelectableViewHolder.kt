package com.miberen.mapapp.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A row of a selectable list; a selected row is shown activated. */
open class SelectableViewHolder(v: View) : RecyclerView.ViewHolder(v) {

    open fun setItemSelected(selected: Boolean) {
        itemView.isActivated = selected
        updateSelection(selected)
    }

    /** Shows the selection in the row's own views. */
    open fun updateSelection(selected: Boolean) {}
}
