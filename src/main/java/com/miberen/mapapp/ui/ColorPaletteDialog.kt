/*
 * Builds a colour choice from the fragment arguments: a GridView of round swatches, one per colour
 * of the palette array, a Cancel button and, only when a default colour is given, a neutral button
 * for it. Tapping a swatch or the default button hands that colour to pick. Pick passes it to the
 * listener and closes the dialog. Cancel closes without any call.
 */
package com.miberen.mapapp.ui

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import colorpicker.ColorPickerListener
import ui.BaseDialogFragment

/**
 * Offers the colours of the integer array given as "colorpalette" as a grid of swatches; "selected_color"
 * is marked with a ring, "def_color" is offered by the button "Default". The pick goes to the target
 * fragment (or parent, or activity) as [ColorPickerListener].
 */
class ColorPaletteDialog : BaseDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val args = arguments ?: Bundle()
        // A missing or zero palette id gives an empty grid instead of a resource lookup, which
        // would throw for id 0.
        val colors = args.getInt("colorpalette").takeIf { it != 0 }?.let { ctx.resources.getIntArray(it) } ?: IntArray(0)
        // Kept nullable so that no swatch is ringed when no selection was passed. Reading an int
        // default instead would ring that colour.
        val selected = if (args.containsKey("selected_color")) args.getInt("selected_color") else null
        val density = ctx.resources.displayMetrics.density
        val swatchSize = (48 * density).toInt()

        val grid = GridView(ctx).apply {
            // AUTO_FIT with a fixed column width lets the number of columns follow the dialog
            // width.
            numColumns = GridView.AUTO_FIT
            columnWidth = swatchSize
            verticalSpacing = (8 * density).toInt()
            horizontalSpacing = (8 * density).toInt()
            setPadding(swatchSize / 3, swatchSize / 3, swatchSize / 3, swatchSize / 3)
            adapter = object : BaseAdapter() {
                override fun getCount() = colors.size
                override fun getItem(position: Int) = colors[position]
                override fun getItemId(position: Int) = position.toLong()
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // A recycled view keeps its size but always gets a fresh background, so a ring
                    // from an earlier position never stays on a reused swatch.
                    val v = convertView ?: View(ctx).apply { layoutParams = ViewGroup.LayoutParams(swatchSize, swatchSize) }
                    v.background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(colors[position])
                        if (colors[position] == selected) setStroke((3 * density).toInt(), Color.DKGRAY)
                    }
                    return v
                }
            }
            setOnItemClickListener { _, _, position, _ -> pick(colors[position]) }
        }

        val builder = AlertDialog.Builder(ctx)
            .setView(grid)
            .setNegativeButton(android.R.string.cancel, null)
        if (args.containsKey("def_color")) {
            builder.setNeutralButton(com.miberen.mapapp.R.string.color_default) { _, _ -> pick(args.getInt("def_color")) }
        }
        return builder.create()
    }

    private fun pick(color: Int) {
        listener<ColorPickerListener>()?.onColorSelected(color)
        // Dismissing while allowing state loss avoids the exception that dismiss raises once the
        // state has been saved.
        dismissAllowingStateLoss()
    }
}
