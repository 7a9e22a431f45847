package com.miberen.mapapp

/** The app's resource holders under one name. */
object AppRes {
    val AnimResources = res.AnimResources

    @JvmField
    val AppStrings = res.AppStrings
}
