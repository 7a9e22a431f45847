/*
 * Stores lists of longs or ints in one string preference as comma-joined text, and reads them back
 * by splitting, trimming and dropping blank and non-numeric entries, so a missing key or an empty
 * list reads as an empty list.
 */
package app.util

import android.content.SharedPreferences

/** Lists of numbers stored in one preference as comma-separated text. */
object PrefsUtils {
    fun putLongList(editor: SharedPreferences.Editor, key: String, values: Collection<Long>) {
        editor.putString(key, values.joinToString(","))
    }

    fun putIntList(editor: SharedPreferences.Editor, key: String, values: Collection<Int>) {
        editor.putString(key, values.joinToString(","))
    }

    /** Entries that are not numbers are skipped. */
    fun getLongList(prefs: SharedPreferences, key: String): List<Long> =
        split(prefs, key).mapNotNull { it.toLongOrNull() }

    fun getIntList(prefs: SharedPreferences, key: String): List<Int> =
        split(prefs, key).mapNotNull { it.toIntOrNull() }

    private fun split(prefs: SharedPreferences, key: String): List<String> =
        prefs.getString(key, null)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
}
