package app.mbtiles

import androidx.fragment.app.Fragment
import com.miberen.mapapp.R

/** A page of a [BaseTabFragment]: its tab shows [layoutRes]; [checkSource] decides whether the screen goes on. */
abstract class BaseInfoPage : Fragment() {

    /** The title of the page's tab. */
    open val layoutRes: Int = R.string.info

    abstract fun checkSource(cb: (CheckResult) -> Unit)

    /** Shows what the page tells about the source. */
    abstract fun loadContent()
}
