/*
 * Shows the license prompt as soon as the activity is created, without setting any layout of its
 * own.
 */
package com.miberen.mapapp

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class MiberenInHouseAdsGoProActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        MapAppUtils.promptLicense(this)
    }
}
