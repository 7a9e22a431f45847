/*
 * Opens the search options dialog for a map activity, passing as arguments the stored groups,
 * single selection, the positive button label and the requested action.
 */
package location.search

import android.content.Intent
import android.location.Location
import android.os.Bundle
import app.util.FragmentNavigator as DialogHelper
import dialogs.OptionsDialog as SearchDialog
import com.miberen.mapapp.MapActivity
import res.AppStrings as MapAppStrings
import app.routes.AppDatabase

object SearchDialogLauncher {
    fun showSearchDialog(activity: MapActivity, action: Int, location: Location?) {
        val ctx = activity.applicationContext
        val groups = SearchDialog.Groups.create(AppDatabase.factory.getInstance(ctx).loadGroups())
        val dlg = SearchDialog()
        val b = Bundle()
        b.putBoolean("multislct", false)
        b.putParcelable("groups", groups)
        b.putString("bt.pos.txt", ctx.getString(MapAppStrings.positiveButtonText))
        b.putInt("action", action)
        // The location is passed inside a return-data Intent under "searchLoc" only when it is
        // known; otherwise that argument is absent.
        if (location != null) {
            val retData = Intent()
            retData.putExtra("searchLoc", location)
            b.putParcelable("returnData", retData)
        }
        dlg.arguments = b
        DialogHelper.showDialog(activity, dlg)
    }
}
