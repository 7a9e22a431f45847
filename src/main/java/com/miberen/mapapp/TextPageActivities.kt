package com.miberen.mapapp

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView

/** A screen showing one text resource, scrollable and selectable. */
abstract class TextPageActivity(private val titleRes: Int, private val textRes: Int) : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(titleRes)
        val text = TextView(this).apply {
            setText(textRes)
            setTextIsSelectable(true)
            setPadding(32, 32, 32, 32)
        }
        setContentView(ScrollView(this).apply { addView(text) })
    }
}

/** The privacy policy, opened from About. */
class PrivacyPolicyFragmentActivity : TextPageActivity(R.string.privacy_policy_title, R.string.privacy_policy_text)

/** The licences of the libraries the app uses, opened from About. */
class SoftwareLicensesFragmentActivity :
    TextPageActivity(R.string.software_licenses_title, R.string.software_licenses_text)

/** How the map screen is used, opened from the map menu. */
class HelpActivity : TextPageActivity(R.string.help_title, R.string.help_text)
