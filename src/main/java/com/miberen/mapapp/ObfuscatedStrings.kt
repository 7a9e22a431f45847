package com.miberen.mapapp

/**
 * Decoder for the app's hidden strings. It decodes nothing: every string comes back as given, so
 * whatever depends on a hidden value fails the way its caller handles a failure.
 */
object ObfuscatedStrings {

    class ObfuscatedStringException(message: String) : Exception(message)

    @JvmStatic
    @Throws(ObfuscatedStringException::class)
    fun decode(encoded: String, key: String): String? = encoded

    @JvmStatic
    fun xorDecrypt(encoded: String, key: String): String = encoded
}
