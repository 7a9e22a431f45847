/*
 * Shows a SetImageFrameView that lets the user set an image frame. The launching intent can fix
 * the frame's aspect ratio through an optional "aspect_ratio" double extra, which onCreate passes
 * to the view after inflating the layout.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.miberen.mapapp.ui.SetImageFrameView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Activity to set an image frame.
 */
public final class SetImageFrameActivity extends AppCompatActivity {

    public static final SetImageFrameActivity.Companion companion = new SetImageFrameActivity.Companion((DefaultConstructorMarker) null);
    /**
     * Assigned in onCreate from the inflated layout; any use before that finds it unset.
     */
    private  SetImageFrameView frameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.activity_set_image_frame);

        View findViewById = findViewById(ViewIds.img_frame_view);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.img_frame_view)");
        frameView = (SetImageFrameView) findViewById;
        Intent intent = getIntent();
        if (intent != null) {
            // The ratio is applied only when the extra exists, so the view otherwise keeps its own
            // default. The 1.0 fallback is returned only if the extra is not stored as a double.
            // For example, 1.5 becomes setAspectRatio(1.5f).
            if (intent.hasExtra("aspect_ratio")) {
                frameView.setAspectRatio((float) intent.getDoubleExtra("aspect_ratio", 1.0));
            }
        }
    }

    /**
     * Companion objects
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
