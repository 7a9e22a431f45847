package colorpicker

/** Receives the colour picked in a colour dialog. */
fun interface ColorPickerListener {
    fun onColorSelected(color: Int)
}
