/*
 * Checks that the application's onCreate applies the language stored under cb_custom_locale, as
 * read back through LocaleUtil.
 */
package com.miberen.mapapp

import androidx.preference.PreferenceManager
import com.miberen.mapapp.util.LocaleUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    @Test
    fun applicationAppliesTheCustomLocale() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MultiDexMapApplication)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // commit writes at once, so the onCreate call below already sees "de".
        prefs.edit().putString("cb_custom_locale", "de").commit()
        app.onCreate()
        assertEquals("de", LocaleUtil.getLocale(app))
    }
}
