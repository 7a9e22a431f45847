package com.miberen.mapapp

enum class AppStoreType(val label: String) {
    GOOGLE("Google Play"),
    AMAZON("Amazon Appstore"),
    HUAWEI("Huawei AppGallery"),
    XIAOMI("Xiaomi GetApps"),
    UNKNOWN("unknown")
}

/** The store this build is published in. */
object AppStore {

    /** This build is the Google Play one: its billing is Play Billing and its store links are market:// links. */
    fun getStoreType(): AppStoreType = AppStoreType.GOOGLE
}
