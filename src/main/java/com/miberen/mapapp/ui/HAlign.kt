package com.miberen.mapapp.ui

/** Where a label sits horizontally relative to its anchor point: LEFT of it, CENTERed on it, or RIGHT of it. */
enum class HAlign { LEFT, CENTER, RIGHT }
