/*
 * Opens RouteDetailFragment as the whole content of this activity. The launching intent's extras
 * become the fragment's arguments. The fragment is added only on first creation; after a
 * configuration change the fragment manager restores it.
 */
package com.miberen.mapapp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import kotlin.jvm.internal.DefaultConstructorMarker;

import R.RouteDetailFragment;

/**
 * FragmentActivity for the route instructions list fragment.
 */

public final class RouteInstructionsListFragmentActivity extends FragmentHostActivity {

    /**
     * Holds no state; it exists so the class exposes a static companion instance.
     */
    public static final RouteInstructionsListFragmentActivity.Companion companion = new RouteInstructionsListFragmentActivity.Companion((DefaultConstructorMarker) null);

    public RouteInstructionsListFragmentActivity() {
        super(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null saved state means the fragment manager already restored the fragment, so
        // adding another would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new RouteDetailFragment();
            // getExtras may be null; the fragment then simply gets no arguments.
            fragment.setArguments(getIntent().getExtras());

            ft.replace(android.R.id.content, fragment).commit();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
