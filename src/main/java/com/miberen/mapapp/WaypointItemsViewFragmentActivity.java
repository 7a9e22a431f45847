/*
 * Hosts a WaypointListFragment as the activity's content, added only on first creation. One
 * options item flips the app between day and night mode. isNightMode reads the current
 * configuration, and the opposite mode is set as the AppCompat default.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatDelegate;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Fragment activity hosting the waypoint items fragment.
 */
public final class WaypointItemsViewFragmentActivity extends FragmentHostActivity {

    public static final WaypointItemsViewFragmentActivity.Companion companion = new WaypointItemsViewFragmentActivity.Companion((DefaultConstructorMarker) null);

    public WaypointItemsViewFragmentActivity() {
        super(0);
    }

    private boolean isNightMode(Context context) {
        // Masking with UI_MODE_NIGHT_MASK isolates the night bits. Only UI_MODE_NIGHT_YES counts
        // as night, so an undefined mode counts as day.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    // Toggles between day and night mode.
    private  void applyNightMode(Context context) {
        int mode = isNightMode(context) ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES;
        // setDefaultNightMode is process-wide, so it affects every AppCompat activity, not just
        // this one.
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the list, so it is added only once.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WaypointListFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");

        // Nothing is added here; the menu is whatever the base class builds.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        Intrinsics.checkParameterIsNotNull(item, "item");
        boolean handled;
        switch (item.getItemId()) {
            // Item id 345 triggers the day/night toggle; any other id goes to the base class.
            case 345:
                applyNightMode(this);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Companion objects.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
