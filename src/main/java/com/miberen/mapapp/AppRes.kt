package com.miberen.mapapp

/** The app's resource holders under one name. */
object AppRes {
    @JvmField
    val AppStrings = res.AppStrings
}
