/*
 * Installs MultiDex support at attach time, on top of the base map application.
 */
package com.miberen.mapapp;

import android.content.Context;

import androidx.multidex.MultiDex;

public class MultiDexMapApplication extends BaseMapApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after the base context is attached and before any other application code, so
        // classes from secondary dex files can be loaded later.
        MultiDex.install(this);
    }
}
