package com.miberen.mapapp

import android.content.Context

/** Answer of an ad-consent request. */
class AdConsentInfo(val isEuConsent: Boolean) {
    override fun toString(): String = "AdConsentInfo(euConsent=$isEuConsent)"
}

/**
 * Asks the user for consent to personalised ads. This build shows no ads, so
 * [MapAppSpecifics.getAdConsentManager] gives none and no consent is asked.
 */
interface AdConsentManager {
    fun requestConsent(ctx: Context, callback: (AdConsentInfo) -> Unit)
}
