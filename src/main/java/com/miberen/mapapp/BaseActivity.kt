package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's plain screens: the action bar shows the "up" arrow, which calls [onHomeAction].
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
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
