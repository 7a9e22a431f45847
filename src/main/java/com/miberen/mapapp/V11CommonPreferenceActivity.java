/*
 * Shows the common preferences through a V11OptionsFragment inside BasePrefsActivity. Activity
 * results are passed on to an app-specific result handler.
 */
package com.miberen.mapapp;

import android.app.Application;
import android.content.Intent;

import com.miberen.mapapp.prefs.BasePrefsActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Activity to modify the common preferences.
 */
public final class V11CommonPreferenceActivity extends BasePrefsActivity {

    public V11CommonPreferenceActivity() {
        super(new V11OptionsFragment());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The base class handles the result first; the same result is then forwarded to the
        // handler that MapAppSpecifics provides for the application.
        super.onActivityResult(requestCode, resultCode, data);
        MapAppSpecifics specifics = MapAppSpecificsProvider.getInstance(this);
        Application app = getApplication();
        Intrinsics.checkNotNullExpressionValue(app, "application");
        specifics.getActivityResultHandler(app).onActivityResult(requestCode, resultCode, data);
    }
}
