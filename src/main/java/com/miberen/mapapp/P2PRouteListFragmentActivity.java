/*
 * Provides a list screen whose fragment is a new MapListFragment on each request.
 */
package com.miberen.mapapp;

public final class P2PRouteListFragmentActivity extends BaseFragmentActivity {
    @Override
    public BaseFragment<?> createListFragment() {
        return new MapListFragment();
    }
}
