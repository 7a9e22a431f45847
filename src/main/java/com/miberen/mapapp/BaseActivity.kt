package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import android.view.Window
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's plain screens: the action bar shows the "up" arrow, which calls [onHomeAction].
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /** Call before onCreate: an action mode is drawn over the action bar instead of pushing the content down. */
    fun prepareWindow() {
        supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY)
    }

    /** The "up" arrow was tapped; closes the screen unless a subclass does something else. */
    open fun onHomeAction() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onHomeAction()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
