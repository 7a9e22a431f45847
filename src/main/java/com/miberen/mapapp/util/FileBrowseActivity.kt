/*
 * A folder browser whose layout is built in code: a hint, the current path and a list. showDir
 * refreshes the list by filling entries and the adapter in the same order, and item clicks use
 * that shared index to find the File. currentDir is saved in the instance state and read back in
 * onCreate, so the shown folder survives recreation. The intent's action and extras are read each
 * time they are needed and select folder-pick mode.
 */
package com.miberen.mapapp.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.miberen.mapapp.BaseActivity
import java.io.File

/**
 * Browses the folders of the device from the extra "start.dir". With the action [ACTION_PICK_FOLDER] the
 * menu item "Select" returns the shown folder; otherwise tapping a file returns that file. The result is
 * a file Uri in the intent data. Extras: [EXTRA_TITLE] (screen title), [EXTRA_HINT] (text above the list),
 * [EXTRA_PICK_ATTR] ([PICK_FOLDERS] lists folders only).
 */
class FileBrowseActivity : BaseActivity() {

    private lateinit var currentDir: File
    private lateinit var pathView: TextView
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Each entry has the same index as its text in the adapter.
     */
    private var entries: List<File> = emptyList()

    private val pickFolder get() = intent.action == ACTION_PICK_FOLDER
    private val foldersOnly get() = intent.getIntExtra(EXTRA_PICK_ATTR, 0) == PICK_FOLDERS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra(EXTRA_TITLE)?.let { title = it }

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        intent.getStringExtra(EXTRA_HINT)?.let { hint ->
            layout.addView(TextView(this).apply { text = hint; setPadding(24, 16, 24, 8) })
        }
        pathView = TextView(this).apply { setPadding(24, 8, 24, 8) }
        layout.addView(pathView)
        val list = ListView(this)
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            val f = entries[position]
            // Tapping a folder opens it. Tapping a file returns it, except in folder-pick mode,
            // where file taps do nothing.
            when {
                f.isDirectory -> showDir(f)
                !pickFolder -> finishWith(f)
            }
        }

        // A saved folder takes precedence over the start extra. If the path is not an existing
        // directory (for example "/nope"), filesDir is shown instead.
        val start = savedInstanceState?.getString(STATE_DIR) ?: intent.getStringExtra("start.dir")
        showDir(start?.let { File(it) }?.takeIf { it.isDirectory } ?: filesDir)
    }

    private fun showDir(dir: File) {
        currentDir = dir
        pathView.text = dir.absolutePath
        // listFiles gives null for an unreadable folder, which then shows as empty. In the sort,
        // false comes before true, so folders come first, then names compared without case.
        val children = dir.listFiles()?.filter { it.isDirectory || !foldersOnly }
            ?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()
        // The parent is listed first, and only if readable. At the root parentFile is null, so no
        // ".." row appears.
        entries = listOfNotNull(dir.parentFile?.takeIf { it.canRead() }) + children
        adapter.clear()
        adapter.addAll(entries.mapIndexed { i, f ->
            if (i == 0 && f == dir.parentFile) ".." else if (f.isDirectory) f.name + "/" else f.name
        })
    }

    private fun finishWith(f: File) {
        setResult(Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate always sets currentDir through showDir, so it is initialised before any save.
        outState.putString(STATE_DIR, currentDir.absolutePath)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (pickFolder) {
            // The select item appears only in folder-pick mode and is labelled with the system's
            // OK string.
            menu.add(0, MENU_SELECT, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_SELECT) {
            finishWith(currentDir)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val ACTION_PICK_FOLDER = "de.miberen.tilemapview.util.PICK_FOLDER"
        const val EXTRA_PICK_ATTR = "com.miberen.filebrowser.FILE_PICK_ATTR"
        const val EXTRA_TITLE = "com.miberen.filebrowser.TITLETEXT"
        const val EXTRA_HINT = "de.miberen.tilemapview.util.HINTTEXT"
        const val PICK_FOLDERS = 2
        private const val STATE_DIR = "dir"
        private const val MENU_SELECT = 1
    }
}
