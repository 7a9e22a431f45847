package util

import app.util.Logger

/** Records what the user did to an item in the app log. */
object ActionUtils {
    /** Logs action [actionCode] (e.g. 16 = delete) done to the item named [itemName] and whether it succeeded. */
    fun logAction(itemName: String?, actionCode: Int, success: Boolean) {
        Logger.i("action $actionCode on '${itemName.orEmpty()}': ${if (success) "done" else "failed"}")
    }
}
