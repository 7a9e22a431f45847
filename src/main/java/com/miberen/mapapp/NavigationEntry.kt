package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import res.AppStrings as TextRes

/**
 * Define the possible entries.
 *
 */
abstract class NavigationEntry {

    /**
     * The context-dependent label. The default implementation just returns `null`.
     *
     * @param ctx The context to be used to load and create stuff.
     * @return The text to be displayed.
     */
    open fun getLabel(ctx: Context): String? = null

    /**
     * Null until assigned.
     */
    var activity: FragmentActivity? = null

    /**
     * A predefined text entry.
     *
     * @param label The label to be shown.
     */
    open class TextEntry(private val label: String?, val subtitle: String? = null) : NavigationEntry() {
        override fun getLabel(ctx: Context) = label
    }

    /**
     * A null label is passed up because getLabel is overridden to load the string resource named
     * by the error's errorCode.
     */
    class AnnotatedEntry(private val annotation: TiledMapLayer.TileError, subtitle: String? = null) : TextEntry(null, subtitle) {
        override fun getLabel(ctx: Context): String = ctx.getString(annotation.errorCode)
    }

    /**
     * A dynamic view entry.
     */
    abstract class ViewEntry : NavigationEntry() {
        /**
         * Creates the view to be displayed.
         *
         * @param context The context
         * @param inflater The layout inflater to inflate a layout from.
         * @param parent The parent view group.
         * @return The view to be shown.
         */
        abstract fun createView(context: Context, inflater: LayoutInflater, parent: ViewGroup): View?
    }

    /**
     * An entry holding a link.
     *
     * @param linkURL The link URL.
     * @param labelRes The label resource. If `-1`, the default label from `getLabel`
     * will be used.
     */
    class LinkEntry constructor(val linkURL: String, private val labelRes: Int = TextRes.linkLabel) : NavigationEntry() {
        /**
         * A labelRes of -1 falls back to the base getLabel, which returns null.
         */
        override fun getLabel(ctx: Context): String? {
            return if (labelRes != -1) ctx.getString(labelRes) else super.getLabel(ctx)
        }
    }

    /**
     * An entry with multiple asset paths associated.
     */
    class AssetEntry constructor(vararg val localAssetPaths: String) : NavigationEntry()


}
