/*
 * Serves as a launcher-shortcut target that forwards the shortcut's intent action to the tracking
 * service. On each resume it opens a TrackingServiceConnection with itself as listener. When the
 * service connects, it starts track recording for the matching action or shows a toast, then
 * finishes. onPause unbinds the current connection.
 */
package com.miberen.mapapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Activity that is the short cut target. This activity will delegate the actions to the main part of the app.
 */
public final class ShortCutActionDelegateActivity extends Activity implements TrackingServiceConnection.Listener {

    /**
     * Created anew in every onResume; onPause unbinds whichever connection is current.
     */
    private TrackingServiceConnection helper;

    @Override
    public void onTrackingServiceConnected(@NotNull TrackingService.TrackingControl service) {
        Intrinsics.checkNotNullParameter(service, "service");
        Intent intent = getIntent();
        // With no intent nothing is dispatched and the activity is not finished.
        if (intent != null) {
            MapAppSpecificsProvider.getInstance(this);

            String action = intent.getAction();
            // Only this exact action string is handled; any other action, including null, falls to
            // the unsupported-action toast.
            if (Intrinsics.areEqual(action, "com.miberen.mapapp.ts_start_trackrecord")) {
                service.startTrackRecording();
            } else {
                Toast.makeText(this, StringIds.unsupported_action, Toast.LENGTH_SHORT).show();
            }

            // Finishing right after dispatch keeps this shortcut activity from lingering on
            // screen.
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        TrackingServiceConnection connector = this.helper;
        if (connector != null) {
            connector.unbind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The connection calls back onTrackingServiceConnected once the service is bound, so
        // dispatch waits on the bind.
        helper = new TrackingServiceConnection(this, this);
    }
}
