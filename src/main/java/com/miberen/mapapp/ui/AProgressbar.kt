package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/** The thin horizontal progress bar shown over the map while tiles or routes load. */
class AProgressbar @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    ProgressBar(ctx, attrs, android.R.attr.progressBarStyleHorizontal)
