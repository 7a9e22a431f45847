package app.mbtiles

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import app.routes.LayerManager
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.miberen.mapapp.R

/**
 * Pages in tabs, gone through in order: the button checks the current page's source
 * ([BaseInfoPage.checkSource]) and then shows the next page or closes the screen.
 */
abstract class BaseTabFragment<A : BasePagerAdapter> : Fragment() {

    private lateinit var pager: ViewPager2
    private lateinit var tabs: TabLayout
    private lateinit var adapter: A

    abstract fun createPagerAdapter(fragment: Fragment): A

    /** The layer the source is shown over, if any. */
    abstract fun getOverlayConfig(): LayerManager.LayerInfo?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.tab_pages, container, false)
        adapter = createPagerAdapter(this)
        pager = v.findViewById(R.id.pager)
        pager.adapter = adapter
        // pages are reached only through the button, after their check
        pager.isUserInputEnabled = false
        tabs = v.findViewById(R.id.tabs)
        TabLayoutMediator(tabs, pager) { tab, _ -> tab.view.isClickable = false }.attach()
        v.findViewById<Button>(R.id.next).setOnClickListener { onNext() }
        return v
    }

    fun onPageAdded(position: Int, page: BaseInfoPage) {
        if (view != null) tabs.getTabAt(position)?.setText(page.layoutRes)
    }

    private fun onNext() {
        val position = pager.currentItem
        val page = adapter.getPage(position) ?: return
        page.checkSource { result ->
            when {
                !result.isValid -> {}
                result.isDone -> activity?.finish()
                result.hasNext && position + 1 < adapter.itemCount -> pager.setCurrentItem(position + 1, false)
            }
        }
    }
}
