package com.miberen.mapapp.views

import android.view.View

/** A field view that can take over what another field view of its kind shows: the enlarged copy in a popup, which then shows its close button. */
interface BindableView {
    fun bindTo(source: View)
}
