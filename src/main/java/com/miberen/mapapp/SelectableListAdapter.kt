/*
 * Base RecyclerView adapter that keeps a set of selected item ids across two interaction modes and
 * reports every change to a SelectionListener. Subclasses call bindSelectable when binding a row;
 * it paints the row's checked state and wires click handlers for the current selectionMode. In
 * long-click mode, a plain click is reported as onItemClicked until a long click starts selection;
 * after that, clicks toggle ids until the set is empty again. In single-click mode, every click
 * goes through selectItem, optionally limited to one id. selectedIds and selectionActive are the
 * shared state that all handlers read and update.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.SelectableImageView
import com.miberen.mapapp.ui.SelectableViewHolder
import model.SelectableItem

/**
 * A Recyclerview list adapter that is able to select entries on click or long click.
 *
 */
abstract class SelectableListAdapter<T : SelectableItem, VH : SelectableViewHolder>(ctx: Context, val items: MutableList<T>,
                                     private val selectionListener: SelectionListener<T>, preselected: Set<Long>? = null) :
    RecyclerView.Adapter<VH>() {

    protected val context: Context
        get() = mCtx

    enum class SelectionMode {
        LongCLickToSwitchSelectionMode,
        SingleClickSelect
    }

    interface SelectionListener<T> {
        fun isItemLocked(item: Any?): Boolean = false
        fun onItemClicked(id: Long)
        fun onItemSelectionChanged(checkedIDs: Set<Long>, clickedItem: T?)
        /** A click on [clickedItem] in single-click mode; true if the listener handled it (no selection change). */
        fun onItemClickedCheck(clickedItem: T): Boolean = false
    }

    /**
     * If set to true multiple entries can be selected; otherwise only a single entry.
     */
    var allowMultiple = true

    var selectionMode: SelectionMode = SelectionMode.LongCLickToSwitchSelectionMode
        set(selMode) {
            // Choosing single-click mode turns selection on. Switching back to long-click mode
            // leaves selectionActive as it is.
            if (selMode == SelectionMode.SingleClickSelect) {
                selectionActive = true
            }
            field = selMode
        }

    private val mCtx = ctx

    val selectedIds: HashSet<Long> = HashSet()

    protected val inflater = LayoutInflater.from(ctx)

    /**
     * Decides whether a click in long-click mode toggles the selection or is passed on to
     * onItemClicked.
     */
    private var selectionActive = false

    private var clearOnNewSelection = false

    init {
        // A non-empty preselection starts in the selecting state, so the first click toggles the
        // item rather than reporting it.
        if (preselected != null && !preselected.isEmpty()) {
            selectedIds.addAll(preselected)
            selectionActive = true
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Scans all items for each id, so the cost is ids times items. Results follow the order of ids
     * and include every matching position; for example, item ids [5, 7, 5] with ids {5} give [0,
     * 2].
     */
    private fun indicesOf(ids: Collection<Long>): List<Int> {
        val retList = mutableListOf<Int>()

        for (id in ids) {
            var index = 0
            for (item in items) {
                if (item.id == id) {
                    retList.add(index)
                }
                index++
            }
        }

        return retList
    }

    /**
     * Results follow item order, not the order of ids.
     */
    private fun itemsById(ids: Collection<Long>): List<T> {
        val retList = mutableListOf<T>()

        for (item in items) {
            if (ids.contains(item.id)) {
                retList.add(item)
            }
        }

        return retList
    }

    private fun toggleSelection(view: View, item: T, adapterPosition: Int) {
        val id = item.id
        // The view is checked at once and then rebound through notifyItemChanged. Removing the
        // last id ends selection mode.
        if (selectionActive) {
            val contains = selectedIds.contains(id)
            val checkable = !contains

            if (view is Checkable) {
                view.isChecked = checkable
            }

            if (!contains) {
                selectedIds.add(id)
            } else {
                selectedIds.remove(id)
                if (selectedIds.isEmpty()) {
                    selectionActive = false
                    notifyItemChanged(adapterPosition)
                }
            }
            notifyItemChanged(adapterPosition)
            // The listener receives the adapter's own selectedIds set, not a copy, so it sees
            // later changes.
            selectionListener.onItemSelectionChanged(selectedIds, item)
        } else {
            selectionListener.onItemClicked(id)
        }
    }

    private fun selectItem(view: View, item: T, adapterPosition: Int) {
        if (selectionListener.onItemClickedCheck(item)) return
        val id = item.id
        val contains = selectedIds.contains(id)
        val checkable = !contains

        if (view is Checkable) {
            view.isChecked = checkable
        }

        if (!contains) {
            // With single selection, rows of previously selected ids are refreshed before the set
            // is cleared, since indicesOf needs the old ids to find them.
            if (!allowMultiple) {
                val selected = indicesOf(selectedIds)
                for (pos in selected) {
                    notifyItemChanged(pos)
                }
                selectedIds.clear()
            }
            selectedIds.add(id)
        } else {
            selectedIds.remove(id)
        }
        notifyItemChanged(adapterPosition)
        selectionListener.onItemSelectionChanged(selectedIds, item)
    }

    private fun bindLongClickListeners(itemView: View, id: Long, adapterPosition: Int) {
        // The item is captured at bind time and its position is looked up again on click, because
        // removals may shift it after binding.
        val clickedItem = items[adapterPosition]
        itemView.setOnClickListener {
            toggleSelection(itemView, clickedItem, items.indexOf(clickedItem))
        }

        itemView.setOnLongClickListener {
            // While selecting, a long click is not consumed and changes nothing. Otherwise it adds
            // the id if it is not selected yet, and since selection was off, the row is always
            // refreshed.
            if (selectionActive) return@setOnLongClickListener false
            if (!selectedIds.contains(id)) {
                if (clearOnNewSelection) {
                    selectedIds.clear()
                    notifyDataSetChanged()
                }
                selectedIds.add(id)
                val selActivePrevious = selectionActive
                selectionActive = !selectedIds.isEmpty()
                if (selectionActive != selActivePrevious) {
                    notifyItemChanged(items.indexOf(clickedItem))
                }
                selectionListener.onItemSelectionChanged(selectedIds, clickedItem)
            }
            return@setOnLongClickListener true
        }
    }

    private fun bindClickListener(itemView: View, id: Long, adapterPosition: Int) {
        val clickedItem = items[adapterPosition]
        itemView.setOnClickListener {
            selectItem(itemView, clickedItem, items.indexOf(clickedItem))
        }
    }

    private fun dispatchClick(view: View, id: Long, adapterPosition: Int) {
        when (selectionMode) {
            SelectionMode.LongCLickToSwitchSelectionMode -> bindLongClickListeners(view, id, adapterPosition)
            SelectionMode.SingleClickSelect -> bindClickListener(view, id, adapterPosition)
        }
    }

    /**
     * Convenience method used by inheriting classes to map the selection state to the "selected" state of the views
     * associated with these classes.
     *
     * @param selectableViewHolder The [SelectableViewHolder]
     * @param id The id of a [SelectableItem].
     * @param adapterPosition The current position of the item in the adapter.
     * @param selectImageView Optional view that represents a "checkbox". Clicking it toggles the selection of the item
     * unless the listener reports the item as locked.
     */
    protected fun bindSelectable(selectableViewHolder: SelectableViewHolder, id: Long, adapterPosition: Int,
                                 selectImageView: SelectableImageView?) {
        val selected = selectedIds.contains(id)

        val itemView = selectableViewHolder.itemView

        if (itemView is Checkable) {
            itemView.isChecked = selected
        }

        selectableViewHolder.setItemSelected(selected)
        selectImageView?.isChecked = selected
        selectImageView?.setOnClickListener {
            // The position is read at click time, and NO_POSITION means the holder has no current
            // adapter position. Only this checkbox consults isItemLocked; row clicks bound by
            // dispatchClick do not.
            val currentPosition = selectableViewHolder.adapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val item = items[currentPosition]
            if (selectionListener.isItemLocked(item)) return@setOnClickListener

            when (selectionMode) {
                SelectionMode.LongCLickToSwitchSelectionMode -> toggleSelection(itemView, item, currentPosition)
                SelectionMode.SingleClickSelect -> selectItem(itemView, item, currentPosition)
            }
        }

        // The click listener is set anew on each bind from the current selectionMode.
        dispatchClick(itemView, id, adapterPosition)
    }

    /**
     * Clears the current list of selected entries (state and ui)
     */
    fun clearSelection() {
        selectionActive = false
        // Positions are collected before clearing because indicesOf needs the ids; the rows rebind
        // later with the emptied set.
        val selected = indicesOf(selectedIds)
        for (pos in selected) {
            notifyItemChanged(pos)
        }
        selectedIds.clear()
    }

    /**
     * Removes the items with the given ids from the current list of items.
     *
     * @param ids The [SelectableItem] ids.
     */
    fun removeItems(ids: Collection<Long>) {
        val selected = indicesOf(ids)

        // Remove from the highest position down so that the remaining positions stay valid.
        for (pos in selected.sortedDescending()) {
            items.removeAt(pos)
            notifyItemRemoved(pos)
        }

        // Ids are dropped even if no item matched them. In single-click mode, selection stays
        // active when the set empties.
        selectedIds.removeAll(ids.toSet())
        if (selectedIds.isEmpty() && selectionMode == SelectionMode.LongCLickToSwitchSelectionMode) {
            selectionActive = false
        }

        // Passing null tells the listener that no single item triggered this change.
        selectionListener.onItemSelectionChanged(selectedIds, null)
    }

    fun getSelectedItems(): List<T> {
        return itemsById(selectedIds)
    }
}
