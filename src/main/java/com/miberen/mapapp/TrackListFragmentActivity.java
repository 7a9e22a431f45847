package com.miberen.mapapp;

/**
 * @see TrackListFragment
 */
public final class TrackListFragmentActivity extends BaseFragmentActivity {

    @Override
    public FragmentFactory<?> createContentFragment() {
        return new TrackListFragment();
    }
}
