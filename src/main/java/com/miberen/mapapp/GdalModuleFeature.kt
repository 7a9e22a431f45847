/*
 * Sets up a billing base for the GDAL feature module and installs that dynamic module on demand.
 * The companion builds the constructor arguments: a decoded key string, two product items, and a
 * map giving each product the same number that is passed as the fifth base argument. Support is
 * decided by whether the split install manager lists the module. installModule first registers a
 * listener and then shows a download dialog. When the listener sees the module's name, it runs an
 * initializer on the IO dispatcher, then shows a toast and clears the listener on the main thread.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.MapAppSpecificsProvider
import modules.ClassNameInitializer
import modules.ModuleDownloadDialog
import res.AppStrings as LayerOptionIds
import res.AppStrings
import res.AppStrings as ModuleStrings
import app.util.ErrorLogger
import app.util.FragmentNavigator

class GdalModuleFeature private constructor(application: Application) : IabBillingBase(
    application,
    decodeKeyString(),
    0,
    0,
    55657,
    buildModuleMap(),
    buildModuleKeys()
) {

    /**
     * The companion acts as the factory by taking a reference to the private constructor, so
     * outside code cannot call the constructor directly.
     */
    companion object : BillingFactory<GdalModuleFeature>(::GdalModuleFeature) {
        /**
         * Any exception during decoding is logged and an empty string is passed on instead, so
         * construction does not fail here.
         */
        private fun decodeKeyString(): String {
            return try {
                ObfuscatedStrings.xorDecrypt("IzwlLDwGLzsuCR4dBh4FKUwbXjctPzAqLzQjLTQ9VjQhJzwuLRInLTQ9KzQBAEUPAhYrOhQOLwwDK1oKOiMJNkMjOztaWxsZBkwfLDQYJQA0WRwLND0FAw04DzAEGzM/LDMPWxRYGEc8BRAuNxQ2CiAVGTBVH0wHBUQfKyE5HRo/NkM7IUYbCh0mKwNeBTwEPEEIBD4UAxI5LCIIPwY5C0AlWRwGIyMnJTE0CTFVRRNVNh8PKBZdPUc5OkwCAhoFDE1YITNbNiQdHwFDHR8eV1oAAx89RURUXCQaIy85JkUFIj1fXyJZJEcVBgQ0IT5fARQhCEdbQRsNWzg/FEU1XR0gD0A2LUcKLzYbJR9UCD0ZOy0qAkABJSUEJj47XR8BWAQkC0VYBw1ZPUMGN0A9XUcpKCIcWUQPOxQIQRxeWyUqDDwKWwApAAMOHR8nODwINDsKPgYtIhsANDYFWF42ATIhWDkvC00bWBsaXSYnOEE7RTQoHz0dODJaPAxVNgwIPgIlKjQ9Lzc=", "null")!!
            } catch (e: Exception) {
                ErrorLogger.log(e)
                ""
            }
        }
        /**
         * Builds new ProductItem instances on every call, so the list and the map keys passed to
         * the base are separate objects.
         */
        private fun buildModuleKeys() = listOf(
            ProductItem(ObfuscatedStrings.xorDecrypt("AA8cGCoNXww=", "null"), true),
            ProductItem(ObfuscatedStrings.xorDecrypt("AA8cGCoDGhM=", "null"), false, true)
        )
        /**
         * Every product maps to 55657, the same value given as the fifth base constructor
         * argument.
         */
        private fun buildModuleMap(): HashMap<ProductItem, Int> {
            return HashMap<ProductItem, Int>().apply {
                for (product in buildModuleKeys()) {
                    put(product, 55657)
                }
            }
        }
    }

    /**
     * The flags are ignored. The feature is supported only when the module named by the
     * gdalModuleName string is among the installed split modules.
     */
    override fun isFeatureSupported(ctx: Context, flags: Int): Boolean {
        val gdalName = ctx.getString(LayerOptionIds.gdalModuleName)
        return MapAppSpecificsProvider.getInstance(ctx).splitInstallManager.installedModules.contains(gdalName)
    }

    /**
     * Only these three exact values are accepted, so combined bits fail. For example, 64 or 4096
     * returns true, but 4160 (64 | 4096) returns false.
     */
    override fun isFlagSupported(ctx: Context, flags: Int): Boolean = flags == 64 || flags == 4096 || flags == 16384

    override fun installModule(act: FragmentActivity, flags: Int) {
        val gdalName = act.getString(LayerOptionIds.gdalModuleName)
        val appServices = MapAppSpecificsProvider.getInstance(act.applicationContext)
        val appCtx = act.applicationContext
        // The listener is registered before the dialog is shown, so it can catch the install.
        // Other module names are ignored and leave the listener in place.
        appServices.setOnModuleInstalled { installedModuleName ->
            if (installedModuleName == gdalName) {
                val scope = CoroutineScope(Dispatchers.Main)
                // The initializer runs on IO. Execution then returns to Main for the toast and for
                // clearing the listener, so the handling runs once for this module.
                scope.launch {
                    withContext(Dispatchers.IO) {
                        val ctx = appCtx
                        ClassNameInitializer("com.miberen.mapapp.GDALAppStartInitializer").initialize(ctx!!, MapAppUtils.getCacheRootDir(ctx))
                    }
                    Toast.makeText(appCtx, R.string.module_installed, Toast.LENGTH_SHORT).show()
                    appServices.setOnModuleInstalled(null)
                }
            }
        }
        val dlgFrag = ModuleDownloadDialog()
        // The dialog receives the module name and title under the keys "modName" and "modTitle".
        dlgFrag.arguments = Bundle().apply {
            putString("modName", gdalName)
            putString("modTitle", act.getString(ModuleStrings.gdalModuleTitle))
        }
        FragmentNavigator.showDialog(act, dlgFrag)
    }

    override fun getStatusText(ctx: Context): String = if (isProEnabled(ctx)) ctx.getString(AppStrings.statusEnabled) else super.getStatusText(ctx)
}
