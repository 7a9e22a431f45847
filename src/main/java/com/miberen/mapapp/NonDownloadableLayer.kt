package com.miberen.mapapp

/** Marks a layer whose tiles may not be downloaded in bulk (e.g. by the terms of its source). */
interface NonDownloadableLayer
