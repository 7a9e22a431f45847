package com.miberen.mapapp

/** Window animation styles of popups. */
object PopupAnimStyles {
    const val fadeStyle = R.style.PopupFade
}
