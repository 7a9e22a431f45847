package dialogs

/** Receives the values ticked in a multi-choice [SelectionDialog] or [TimedSelectFragment]. */
interface ResultListener {
    fun onIdsSelected(actionCode: Int, selected: IntArray)
}
