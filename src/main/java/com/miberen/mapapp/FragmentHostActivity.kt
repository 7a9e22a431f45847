package com.miberen.mapapp

import androidx.annotation.LayoutRes

/**
 * A screen whose subclass adds its fragment to the content view; [contentLayoutId], when not 0,
 * is set as the content first. The "up" arrow closes it.
 */
abstract class FragmentHostActivity @JvmOverloads constructor(
    @LayoutRes private val contentLayoutId: Int = 0,
) : BaseActivity() {

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        if (contentLayoutId != 0) setContentView(contentLayoutId)
    }
}
