package com.miberen.mapapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.util.FragmentNavigator
import dialogs.OptionsDialog
import dialogs.SelectionDialog
import res.AppStrings
import res.BoolRes

/**
 * Dialogs of the trip master and the on-map data fields: the grid size and the choice of a field
 * type for a slot. The chosen type comes back with the slot's current type as `used_field` in the
 * result intent.
 */
object TripDialogHelper {

    /** Columns and rows of the trip master grid for this screen and orientation. */
    fun getGridSize(act: Activity): Pair<Int, Int> {
        val res = act.resources
        val landscape = res.getBoolean(BoolRes.isLandscape)
        val large = res.getBoolean(BoolRes.isTablet)
        return when {
            landscape && large -> 5 to 3
            landscape -> 4 to 2
            large -> 3 to 5
            else -> 2 to 4
        }
    }

    /**
     * A single-choice list of the field types (with [enabledOnly] only those not shown yet), answered
     * through [SelectionDialog.Listener.onItemResult] with [actionCode].
     */
    fun showUnitChooser(act: AppCompatActivity, ctrl: TripMasterController, usedField: Int, actionCode: Int, enabledOnly: Boolean) {
        val items = ctrl.getGroups(act, enabledOnly).flatMap { it.tmFields }
        val dlg = SelectionDialog()
        dlg.arguments = Bundle().apply {
            putString("title", act.getString(AppStrings.replaceFieldTitle, TripMasterController.labelFor(act, usedField)))
            putStringArray("slct.arr", items.map { it.label }.toTypedArray())
            putIntArray("slct.retvals.arr", items.map { it.id }.toIntArray())
            putInt("action", actionCode)
            putParcelable("returnData", Intent().putExtra("used_field", usedField))
        }
        FragmentNavigator.showDialog(act, dlg)
    }

    /**
     * The field types not shown yet, in their groups, answered through
     * [OptionsDialog.Listener.onOptionSelected] with [actionCode] and a [OptionsDialog.ValueOption].
     */
    fun showPicker(act: AppCompatActivity, ctrl: TripMasterController, usedField: Int, actionCode: Int) {
        val groups = OptionsDialog.Groups()
        for (g in ctrl.getGroups(act, true)) {
            groups.addGroup(g.name, g.tmFields.map { it.label }, g.tmFields.map { OptionsDialog.ValueOption(it.id) })
        }
        val dlg = OptionsDialog()
        dlg.arguments = Bundle().apply {
            putString("title", act.getString(AppStrings.replaceFieldTitle, TripMasterController.labelFor(act, usedField)))
            putParcelable("groups", groups)
            putInt("action", actionCode)
            putParcelable("returnData", Intent().putExtra("used_field", usedField))
        }
        FragmentNavigator.showDialog(act, dlg)
    }
}
