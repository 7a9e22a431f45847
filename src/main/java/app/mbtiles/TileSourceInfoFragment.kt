/*
 * Shows details of one tile file, chosen by path, across two tabbed pages. The host reads the
 * "fPath" argument into the companion's currentSourceFile. The file-info page parses metadata off
 * the main thread and fills its text views. Its checkSource publishes that metadata to
 * currentSourceMetadata only when no error was shown and the format does not end in "pbf". The
 * preview page reads both companion values to build a non-interactive map preview, and its
 * checkSource creates a layer and dispatches it to MapActivity, so it depends on the info page's
 * check having succeeded first.
 */
package app.mbtiles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import res.AppStrings as CoreStrings
import geo.BoundingBox
import res.AppStrings
import app.routes.LayerManager
import mbtiles.MBTilesMetadata
import app.util.ErrorLogger
import app.util.UnitFormatter
import com.miberen.mapapp.CoordFormatFactory
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.MBTilesTCInfo
import com.miberen.mapapp.MapActivity
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.R
import com.miberen.mapapp.FileTileLayer as TileContainerInfo
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TileSourceParams
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TileSourceInfoFragment : BaseTabFragment<TileSourceInfoFragment.InfoPagerAdapter>() {

    class InfoPagerAdapter(fragment: Fragment) : BasePagerAdapter(fragment) {

        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            // Position 1 gets the preview page and every other position, including 0, gets the
            // file-info page. addPage records the page under the position it was created for.
            val f = if (position == 1) MapPreviewPageFragment() else FileInfoPageFragment()
            addPage(position, f)
            return f
        }
    }

    override fun createPagerAdapter(fragment: Fragment): InfoPagerAdapter {
        return InfoPagerAdapter(fragment)
    }

    override fun getOverlayConfig(): LayerManager.LayerInfo? = null

    class FileInfoPageFragment : BaseInfoPage() {

        private lateinit var coordStringProvider: CoordinateFormatter

        private lateinit var tvFilePath: TextView
        private lateinit var tvFileSize: TextView
        private lateinit var tvMetaName: TextView
        private lateinit var tvMetaType: TextView
        private lateinit var tvMetaDesc: TextView
        private lateinit var tvMetaVersion: TextView
        private lateinit var tvMetaFormat: TextView
        private lateinit var tvMetaZoom: TextView
        private lateinit var tvTileSize: TextView
        private lateinit var tvMetaBounds: TextView
        private lateinit var tvMetaBBox: TextView
        private lateinit var errorContainer: View
        private lateinit var tvError: TextView
        /**
         * Stays null until a parse succeeds, and remains null after a failed parse.
         */
        private var metadata: MBTilesMetadata? = null

        /**
         * Only showError sets this flag, and nothing shown here clears it, so once an error
         * appears checkSource keeps returning the same early result for this page instance.
         */
        private var hasError: Boolean = false

        /**
         * Kept so onDestroyView can cancel the load; the coroutine writes to the lateinit views
         * and calls requireContext, which must not happen after the view is gone.
         */
        private var loadJob: Job? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Created once per fragment instance and used only to render the bounding box text.
            coordStringProvider = CoordFormatFactory.formatterFromDefaults(requireContext())
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val v = inflater.inflate(R.layout.tiles_info_tab_0, container, false)

            tvFilePath = v.findViewById(R.id.tv_file_path)
            tvFileSize = v.findViewById(R.id.tv_file_size)

            tvMetaName = v.findViewById(R.id.tv_meta_name)
            tvMetaType = v.findViewById(R.id.tv_meta_type)
            tvMetaDesc = v.findViewById(R.id.tv_meta_desc)
            tvMetaVersion = v.findViewById(R.id.tv_meta_version)
            tvMetaFormat = v.findViewById(R.id.tv_meta_format)
            tvMetaZoom = v.findViewById(R.id.tv_meta_min_max_zoom)
            tvTileSize = v.findViewById(R.id.tv_meta_tile_size)
            tvMetaBounds = v.findViewById(R.id.tv_meta_bounds_string)
            tvMetaBBox = v.findViewById(R.id.tv_meta_bbox)

            tvError = v.findViewById(R.id.tv_error)
            errorContainer = v.findViewById(R.id.error_container)

            // Started only after every view is bound, because the load writes to all of them.
            loadContent()

            return v
        }

        override fun onDestroyView() {
            loadJob?.cancel()
            loadJob = null
            super.onDestroyView()
        }

        private fun showException(exception: Throwable) {
            // Tries localizedMessage first, then message, and finally a generic error string, so
            // the user always sees some text.
            var msg = exception.localizedMessage
            if (msg == null) {
                msg = exception.message ?: getString(AppStrings.error_occurred)
            }
            showError(msg)
        }

        private fun showError(msg: String) {
            tvError.text = msg
            errorContainer.visibility = View.VISIBLE
            hasError = true
        }

        /**
         * Error state wins first. Missing file or metadata fails with a generic error. Otherwise
         * the format decides whether the metadata is published for the preview page.
         */
        override fun checkSource(cb: (CheckResult) -> Unit) {
            if (hasError) {
                cb(CheckResult(true, false, true))
                return
            }

            val file = currentSourceFile
            val meta = metadata
            if (file == null || meta == null) {
                showError(getString(AppStrings.error_occurred))
                cb(CheckResult(false))
                return
            }

            // The match ignores case, so "PBF" is rejected as well. A null format gives null ==
            // true, which is false, and takes the else branch.
            if (meta.format?.endsWith("pbf", true) == true) {
                showError("Currently VectorTiles are not supported")
                cb(CheckResult(false))
            } else {
                // Publishing to the shared companion is what lets the preview page's loadContent
                // and checkSource get past their null checks.
                currentSourceMetadata = meta
                cb(CheckResult(true))
            }
        }

        override fun loadContent() {
            // With no file set, nothing loads and the views keep their layout defaults.
            val file = currentSourceFile ?: return
            // The IO block turns a failure into null, so the exception is kept here for the UI
            // step to tell a failed parse apart from success.
            var exception: Throwable? = null
            loadJob = CoroutineScope(Dispatchers.Main).launch {
                // Parsing runs on the IO dispatcher. Any Exception is logged and yields null
                // metadata instead of propagating.
                metadata = withContext(Dispatchers.IO) {
                    try {
                        MBTilesMetadata(file)
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                        exception = e
                        null
                    }
                }

                withContext(Dispatchers.Main) {
                    val ctx = requireContext()

                    // Path and size are shown whether or not the metadata parsed.
                    tvFilePath.text = file.absolutePath
                    tvFileSize.text = UnitFormatter.formatByteSize(ctx, file.length())

                    val m = metadata
                    if (m != null) {
                        tvMetaName.text = m.name
                        tvMetaType.text = m.type
                        tvMetaDesc.text = m.description
                        tvMetaVersion.text = m.version
                        tvMetaFormat.text = m.format
                        // For example, minZoom 0 and maxZoom 14 render as "0 - 14". A tileSize of
                        // 256 renders on the next line as "256 x 256".
                        tvMetaZoom.text = "${m.minZoom} - ${m.maxZoom}"
                        tvTileSize.text = "${m.tileSize} x ${m.tileSize}"
                        tvMetaBounds.text = m.boundsString
                        // Prefers boundingBox and falls back to bounds when it is null.
                        val bbox = m.boundingBox ?: m.bounds
                        tvMetaBBox.text = coordStringProvider.formatBoundingBox(bbox)
                    } else if (exception != null) {
                        showException(exception!!)
                    }
                }
            }
        }

    }

    class MapPreviewPageFragment : BaseMapPreviewPage() {
        override val layoutRes = R.string.map_preview

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val v = inflater.inflate(R.layout.map_preview_tab_1, container, false)

            // The preview is a child fragment declared in the inflated layout and is made
            // non-interactive straight away.
            setMapPreview(childFragmentManager.findFragmentById(R.id.map_preview) as TileMapPreviewFragment)
            getMapPreview().setInteractive(false)

            return v
        }

        /**
         * Needs the metadata published by the info page. The layer is dispatched only if
         * createLayer returns one, yet the same success-style result is reported either way.
         */
        override fun checkSource(cb: (CheckResult) -> Unit) {
            val file = currentSourceFile
            val meta = currentSourceMetadata
            if (file == null || meta == null) {
                cb(CheckResult(false))
                return
            }

            val ctx = requireContext()
            val layerManager = LayerManager.getInstance(ctx)
            // Falls back to a generic "unnamed" label when the metadata carries no name.
            val name = meta.name ?: ctx.getString(CoreStrings.unnamed)

            layerManager.createLayer(file, name, meta)?.let {
                MapActivity.dispatch(MapActivity.LayerSnapshot.fromLayerInfo(ctx, it))
            }

            cb(CheckResult(true, false, true))
        }

        override fun loadContent() {
            val file = currentSourceFile ?: return
            // Returns silently until the info page's checkSource has published metadata.
            val m = currentSourceMetadata ?: return

            val ctx = requireContext()

            val tileContainer: TileContainerInfo = MBTilesTCInfo()
            val name = m.name ?: ctx.getString(CoreStrings.unnamed)
            // The chain ends at the whole world, so a centre can always be computed. The tile
            // source parameters below still receive m.bounds as it is.
            val bbox = m.boundingBox ?: m.bounds ?: BoundingBox.world()
            val params = TileSourceParams.TileSourceParamsBuilder(file.absolutePath, m.bounds, name, null, m.minZoom, m.maxZoom, m.tileSize)

            val msgLog = MessageLog()
            // configure reports problems into msgLog, and the preview is applied only when none
            // were logged.
            tileContainer.configure(ctx, params, msgLog)
            if (!msgLog.hasErrors()) {
                val center = bbox.center()
                // Centres the preview on the chosen box at the file's minimum zoom.
                val tmpPrevParams = TileMapPreviewFragment.Config(tileContainer, center.lat, center.lon, m.minZoom, true, true, true)
                tmpPrevParams.attachTo(this)

                getMapPreview().applyConfig(ctx, tmpPrevParams)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the argument is absent, the companion keeps whatever file an earlier instance set.
        arguments?.getString("fPath")?.let {
            currentSourceFile = File(it)
        }
    }

    companion object {
        /**
         * Lives in the companion, so every page and later instance sees the same value. Only code
         * inside this class, including its nested pages, can assign it.
         */
        var currentSourceFile: File? = null
            private set
        /**
         * Publicly writable. It is set by the info page's checkSource and read by the preview
         * page.
         */
        var currentSourceMetadata: MBTilesMetadata? = null
    }

}
