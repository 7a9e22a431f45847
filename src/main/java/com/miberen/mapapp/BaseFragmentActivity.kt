package com.miberen.mapapp

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

/**
 * A screen showing one fragment ([createContentFragment], else [createListFragment]) that gets the
 * intent's extras as arguments. An editing screen marks unsaved changes with [setModified]; then a
 * save item (id 1609) is shown and leaving asks whether to save or discard them.
 */
abstract class BaseFragmentActivity : BaseActivity() {

    private val unsavedChanges = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = confirmLeave()
    }

    open fun createContentFragment(): Fragment? = createListFragment()

    open fun createListFragment(): Fragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(this, unsavedChanges)
        if (savedInstanceState == null) {
            createContentFragment()?.let { fragment ->
                fragment.arguments = intent.extras
                supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
            }
        }
    }

    /** The user's map layers changed; a screen that lists them shows them again. */
    open fun refreshLayers() {}

    fun setModified(modified: Boolean) {
        unsavedChanges.isEnabled = modified
    }

    open fun canSave(): Boolean = unsavedChanges.isEnabled

    /** Stores the changes and closes the screen; an editing screen overrides it. */
    open fun saveAndFinish() {
        finish()
    }

    override fun onHomeAction() {
        if (canSave()) confirmLeave() else super.onHomeAction()
    }

    private fun confirmLeave() {
        AlertDialog.Builder(this)
            .setMessage(R.string.unsavedChanges)
            .setPositiveButton(R.string.save) { _, _ -> saveAndFinish() }
            .setNegativeButton(R.string.discard) { _, _ -> finish() }
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (canSave()) {
            menu.add(0, 1609, 0, R.string.save).setIcon(MapAppDrawableIds.ic_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 1609) {
            saveAndFinish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
