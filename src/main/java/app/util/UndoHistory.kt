package app.util

import app.util.MapCommand as UndoOperation

/**
 * Linear undo history: entries before index are done and can be undone, entries from index on are
 * undone and can be redone; index stays within 0..operations.size.
 */
class UndoHistory(private val undoPrefix: String?, private val redoPrefix: String?) {

    interface Listener {
        /**
         * The internal index point pointed to a different spot or some other
         * external state (may be operation changed too).
         */
        fun onHistoryChanged()
    }

    /**
     * Our list of operations.
     */
    private val operations = ArrayList<UndoOperation>()

    /**
     * Internal index of the next operation to be redone.
     */
    private var index = 0

    private var listener: Listener? = null

    fun setListener(l: Listener?) {
        listener = l
    }

    private fun notifyListener() {
        listener?.onHistoryChanged()
    }

    fun canRedo(): Boolean = index < operations.size

    fun canUndo(): Boolean = index > 0

    /**
     * Clear the whole stuff.
     */
    fun clear() {
        // Does not notify the listener, unlike execute, undo and redo.
        operations.clear()
        index = 0
    }

    /**
     * Execute the given operation and add it to the internal history.
     * [op] The operation to execute + add to the history.
     */
    fun execute(op: UndoOperation) {
        val size = operations.size
        // A new operation discards every redoable entry; removing at the same index works because
        // the list shifts left, e.g. size 5, index 2 removes 3 entries.
        if (index < size) {
            for (i in index until size) {
                operations.removeAt(index)
            }
        }
        // If execute throws, the redo tail is already gone and op is not recorded.
        op.execute()

        operations += op        // add the op
        index++                 // increment the index again

        notifyListener()
    }

    val redoLabel: String?
        get() {
            // The redo label describes the entry at index, the next one to redo; with nothing to
            // redo it is just the prefix, possibly null.
            if (index < operations.size && redoPrefix != null) {
                val sb = StringBuilder(redoPrefix)
                val desc = operations[index].description
                if (desc != null) {
                    sb.append(" ").append(desc)
                }

                return sb.toString()
            }

            return redoPrefix
        }

    val undoLabel: String?
        get() {
            if (index > 0 && undoPrefix != null) {
                val sb = StringBuilder(undoPrefix)
                val desc = operations[index - 1].description
                if (desc != null) {
                    sb.append(" ").append(desc)
                }
                return sb.toString()
            }
            return undoPrefix
        }

    fun hasHistory(): Boolean {
        // index != 0 already implies a non-empty list, so this matches canUndo.
        return operations.size > 0 && index != 0
    }

    fun redo(): Boolean {
        if (index < operations.size) {
            val op = operations[index]
            // The index moves before redo runs, so a throwing redo still leaves the entry counted
            // as done.
            index++
            op.redo()
            notifyListener()

            return true
        }

        return false
    }

    fun undo(): Boolean {
        if (index > 0) {
            index--
            val op = operations[index]
            op.undo()
            notifyListener()

            return true
        }

        return false
    }
}
