package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet

/** The compass tape field. */
class CFlatCompassView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : FlatCompassViewBase(ctx, attrs)
