/*
 * Hosts a ShapeGridFragment as the content of a BaseFragmentActivity, preparing the window before
 * the base class runs its own onCreate.
 */
package com.miberen.mapapp;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hosts the shape grid fragment.
 */
public final class ShapeGridViewFragmentActivity extends BaseFragmentActivity {

    @NotNull
    @Override
    public ShapeGridFragment createContentFragment() {
        return new ShapeGridFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // prepareWindow runs before super.onCreate, so the window is set up before the base
        // activity creates anything.
        prepareWindow();
        super.onCreate(savedInstanceState);
    }
}
