package com.miberen.mapapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.util.ErrorLogger

/**
 * Opens the app's store page for rating and closes. Without a store app the store's web page is opened.
 */
class RatingForwardActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val specifics = MapAppSpecificsProvider.getInstance(this)
        val uris = listOfNotNull(specifics.getStoreUri(), specifics.getStoreFallbackUrl()?.let { Uri.parse(it) })
        for (uri in uris) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, uri))
                break
            } catch (e: Exception) {
                ErrorLogger.logException(e)
            }
        }
        finish()
    }

    companion object {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, RatingForwardActivity::class.java))
        }
    }
}
