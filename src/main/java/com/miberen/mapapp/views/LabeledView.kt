package com.miberen.mapapp.views

import android.view.View
import android.widget.TextView

/** A data field with a caption, an optional unit and the view that shows its value. */
interface LabeledView {
    val labelView: TextView
    val unitView: TextView?
    val valueView: View
}
