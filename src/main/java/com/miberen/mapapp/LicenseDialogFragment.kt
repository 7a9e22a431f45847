/*
 * Builds the first-start licence screen entirely in code, with no layout file. It stacks a title,
 * the scrollable agreement text and a row holding the Decline and Accept buttons. Accept removes
 * the fragment and then calls the host.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * The licence agreement and privacy notice of the first start. Accept tells the host
 * ([CacheRootCallbacks.onLicenseAccepted]) and removes this screen; Decline closes the app.
 * With the argument `euAdsConsentTab` the ads-consent notice is shown too.
 */
class LicenseDialogFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // Converts 16 dp to pixels: at a density of 2.0 this gives 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val text = StringBuilder(getString(R.string.start_license_text)).append("\n\n").append(getString(R.string.start_privacy_text))
        // The == true test makes a missing arguments bundle or key count as false, so the consent
        // text is then left out.
        if (arguments?.getBoolean("euAdsConsentTab") == true) text.append("\n\n").append(getString(R.string.start_ads_consent_text))
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            // A clickable root consumes touches, so views behind this full-screen fragment cannot
            // be tapped through it.
            isClickable = true
            setBackgroundColor(0xFFFFFFFF.toInt())
        }
        root.addView(TextView(ctx).apply {
            setText(R.string.start_license_title)
            textSize = 20f
            setTextColor(0xFF000000.toInt())
        })
        root.addView(ScrollView(ctx).apply {
            addView(TextView(ctx).apply { setText(text); setTextColor(0xFF202020.toInt()) })
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Gravity.END pushes the buttons to the end edge. Decline is added first, so Accept sits
        // last.
        val buttons = LinearLayout(ctx).apply { gravity = Gravity.END }
        buttons.addView(Button(ctx).apply {
            setText(R.string.start_decline)
            setOnClickListener { requireActivity().finish() }
        })
        buttons.addView(Button(ctx).apply {
            setText(R.string.start_accept)
            setOnClickListener { accept() }
        })
        root.addView(buttons)
        return root
    }

    /**
     * The host must implement CacheRootCallbacks, otherwise the cast throws. The host is read
     * before the removal is queued.
     */
    private fun accept() {
        val host = requireActivity()
        // commitAllowingStateLoss does not throw when the activity has already saved its state.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        (host as CacheRootCallbacks).onLicenseAccepted()
    }
}
