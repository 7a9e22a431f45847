package com.miberen.mapapp.ui

/** Where a label sits vertically relative to its anchor point: above it (TOP), CENTERed on it, or below it (BOTTOM). */
enum class VAlign { TOP, CENTER, BOTTOM }
