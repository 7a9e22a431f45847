package render

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.miberen.mapapp.ActivityResultHandler
import com.miberen.mapapp.MapAppUtils
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.InternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme
import java.io.File

/**
 * The render theme of a Mapsforge layer: one of the themes Mapsforge brings or a theme file (`.xml`)
 * in the app's mapsforge folder. [themeName] is the internal theme's name or the file's path; null
 * is the default theme.
 */
class RenderConfig(ctx: Context) : ActivityResultHandler {

    private val themeDir: File = MapAppUtils.getMapsforgeDir(ctx)

    var themeName: String? = null

    private var callbacks: ActivityResultHandler.Callbacks? = null

    fun setCallbacks(callbacks: ActivityResultHandler.Callbacks?) {
        this.callbacks = callbacks
    }

    /** The theme to render with; an unknown name or a missing file gives the default theme. */
    fun createRenderTheme(): XmlRenderTheme {
        val name = themeName ?: return InternalRenderTheme.DEFAULT
        InternalRenderTheme.values().firstOrNull { it.name.equals(name, true) }?.let { return it }
        val file = File(name)
        return if (file.isFile) ExternalRenderTheme(file) else InternalRenderTheme.DEFAULT
    }

    private fun themeChoices(): List<Pair<String, String>> =
        InternalRenderTheme.values().map { it.name to it.name.lowercase().replaceFirstChar(Char::uppercase) } +
            (themeDir.listFiles { f -> f.isFile && f.name.endsWith(".xml", true) } ?: emptyArray())
                .sortedBy { it.name }.map { it.absolutePath to it.nameWithoutExtension }

    /** A list of the themes to choose from; choosing one tells the callbacks' openFile. */
    fun createView(activity: Activity, inflater: LayoutInflater): View {
        val group = RadioGroup(activity)
        val current = themeName ?: InternalRenderTheme.DEFAULT.name
        themeChoices().forEachIndexed { i, (name, label) ->
            val button = RadioButton(activity)
            button.id = i + 1
            button.text = label
            button.tag = name
            group.addView(button)
            if (name.equals(current, true)) group.check(button.id)
        }
        group.setOnCheckedChangeListener { g, checkedId ->
            val name = g.findViewById<View>(checkedId)?.tag as? String ?: return@setOnCheckedChangeListener
            themeName = name
            callbacks?.openFile(activity.applicationContext, name)
        }
        return group
    }

    /** The theme list starts no other screen, so there are no results to handle. */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun getName(): String = themeName?.let { File(it).nameWithoutExtension } ?: InternalRenderTheme.DEFAULT.name
}
