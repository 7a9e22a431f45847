/*
 * Base fragment activity whose content is a new TrackListFragment for each createContentFragment
 * call.
 */
package com.miberen.mapapp;

/**
 * @see TrackListFragment
 */
public final class TrackListFragmentActivity extends BaseFragmentActivity {

    @Override
    public BaseFragment<?> createContentFragment() {
        return new TrackListFragment();
    }
}
