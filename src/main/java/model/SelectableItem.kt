package model

/** A list item that can be selected by its [id]. */
interface SelectableItem {
    val id: Long
}
