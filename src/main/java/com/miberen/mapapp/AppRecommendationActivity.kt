/*
 * Builds a plain-text send intent whose subject and body come from string resources filled with
 * the app name and, in the body, the store URL, then opens a chooser titled with the app name.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import res.AppStrings

/**
 * Prepare and execute an Intent to recommend
 * the app to others.
 */
class AppRecommendationActivity : Activity() {

    private fun buildSubject() = getString(StringIds.app_recommend_subject, getString(AppStrings.appName))

    private fun buildBody() =
        getString(StringIds.app_recommend_txt, getString(AppStrings.appName), MapAppUtils.getStoreUrl(this, true))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val iShare = Intent(Intent.ACTION_SEND)
        iShare.putExtra(Intent.EXTRA_SUBJECT, buildSubject())
        iShare.putExtra(Intent.EXTRA_TEXT, buildBody())
        iShare.type = "text/plain"
        startActivity(Intent.createChooser(iShare, getString(AppStrings.appName)))
        // Finishes right after starting the chooser, so this activity never shows a screen of its
        // own.
        finish()
    }
}
