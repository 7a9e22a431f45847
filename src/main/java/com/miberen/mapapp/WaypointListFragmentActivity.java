/*
 * Shows a WaypointListFragment for picking waypoints and returns the chosen waypoints' ids to the
 * caller. A single pick is wrapped into a list. A non-empty list is written under "wps_ids" into
 * the launching intent, which comes back as an OK result before the activity finishes.
 */
package com.miberen.mapapp;

import android.content.Intent;
import android.os.Bundle;

import model.Waypoint;
import model.WaypointRecord;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

/**
 * FragmentActivity for the {@link WaypointListFragment}
 */

public final class WaypointListFragmentActivity extends BaseFragmentActivity {

    /**
     * A null waypoint is ignored and the activity stays open.
     */
    public final void returnSelectedWaypoint(@Nullable Waypoint waypoint) {
        if (waypoint != null) {
            ArrayList list = CollectionsKt.arrayListOf(new Waypoint[]{waypoint});
            this.returnSelectedWaypoints((ArrayList) list);
        }

    }

    public final void returnSelectedWaypoints(ArrayList<Waypoint> list) {
        if (list != null) {
            // An empty list returns nothing and leaves the activity open.
            if (list.size() > 0) {
                Intent intent = this.getIntent();
                // The ids are added to the launching intent, so its existing extras are returned
                // along with them.
                intent.putExtra("wps_ids", WaypointRecord.getIds(list));
                // -1 is Activity.RESULT_OK.
                this.setResult(-1, intent);
                finish();
            }

        }
    }

    @NotNull
    @Override
    public WaypointListFragment createContentFragment() {
        return new WaypointListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Window preparation runs before the base onCreate.
        prepareWindow();
        super.onCreate(savedInstanceState);
    }
}
