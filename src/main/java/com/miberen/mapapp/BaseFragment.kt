package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A list of stored items of type [T]: [loadItems] runs off the main thread, each row shows
 * [itemLabel] over [itemDetails], an empty list shows [emptyText].
 */
abstract class BaseFragment<T> : Fragment() {

    protected lateinit var listView: ListView
    protected val items = ArrayList<T>()
    private lateinit var adapter: ArrayAdapter<T>

    protected abstract fun loadItems(ctx: Context): List<T>

    protected abstract fun itemLabel(item: T): String

    protected abstract fun itemDetails(item: T): String

    protected abstract fun emptyText(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val empty = TextView(ctx).apply {
            setText(emptyText())
            gravity = android.view.Gravity.CENTER
        }
        listView = ListView(ctx)
        adapter = object : ArrayAdapter<T>(ctx, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = super.getView(position, convertView, parent)
                val item = getItem(position)!!
                row.findViewById<TextView>(android.R.id.text1).text = itemLabel(item)
                row.findViewById<TextView>(android.R.id.text2).text = itemDetails(item)
                return row
            }
        }
        listView.adapter = adapter
        return android.widget.FrameLayout(ctx).apply {
            addView(listView)
            addView(empty)
            listView.emptyView = empty
        }
    }

    /** Loads whenever the list is shown, so that it shows what changed while it was behind another screen. */
    override fun onStart() {
        super.onStart()
        refresh()
    }

    /** Reloads the items and shows them. */
    fun refresh() {
        val ctx = context?.applicationContext ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) { loadItems(ctx) }
            items.clear()
            items.addAll(loaded)
            adapter.notifyDataSetChanged()
        }
    }

    /** Opens the map showing the stored items [ids], the way the map screen's "what" intent names them. */
    protected fun showOnMap(what: String, idsKey: String, ids: LongArray) {
        val ctx = requireContext()
        startActivity(android.content.Intent(ctx, MapAppSpecificsProvider.getInstance(ctx).getMainActivityClass()).apply {
            action = android.content.Intent.ACTION_VIEW
            flags = android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("com.miberen.view.what", what)
            putExtra(idsKey, ids)
        })
    }
}
