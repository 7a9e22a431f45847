package app.mbtiles

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

/** The pages of a [BaseTabFragment]; [addPage] registers each page it creates. */
abstract class BasePagerAdapter(private val fragment: Fragment) : FragmentStateAdapter(fragment) {

    private val pages = HashMap<Int, BaseInfoPage>()

    fun addPage(position: Int, page: BaseInfoPage) {
        pages[position] = page
        (fragment as? BaseTabFragment<*>)?.onPageAdded(position, page)
    }

    fun getPage(position: Int): BaseInfoPage? = pages[position]
}
