package app.mbtiles

import android.os.Bundle
import android.view.View
import com.miberen.mapapp.TileMapPreviewFragment

/** A page showing the source on a map preview; it loads its content once its view is there. */
abstract class BaseMapPreviewPage : BaseInfoPage() {

    private var preview: TileMapPreviewFragment? = null

    fun setMapPreview(fragment: TileMapPreviewFragment) {
        preview = fragment
    }

    fun getMapPreview(): TileMapPreviewFragment = preview!!

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadContent()
    }
}
