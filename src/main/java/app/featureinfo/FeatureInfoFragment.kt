/*
 * Shows a FeatureResult from the payload as a list: each category header is followed by its items.
 * An item row fills in the name, detail, formatted coordinates and a tags button, and hides each
 * part the item lacks. The tags button opens a TagsDialogFragment built from the item's raw tag
 * map. When the result has no categories, the raw source text is shown instead and the list gets
 * no adapter.
 */
package app.featureinfo

import feature.FeatureResult
import app.util.FragmentNavigator
import app.util.applyText
import app.waypoint.ui.TagsDialogFragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.CoordinateFormatter
import com.miberen.mapapp.CoordFormatFactory as CoordinateProviderFactory
import com.miberen.mapapp.R

class FeatureInfoFragment : BaseBottomSheetFragment<FeatureResult>() {

    private lateinit var tvRawSource: TextView
    private lateinit var recyclerView: RecyclerView

    /**
     * Flattens the categories into one list: a category with items a and b becomes [Category, Item
     * a, Item b]. A category with no items still adds its header, so the list is empty only when
     * there are no categories.
     */
    fun showResult(ctx: Context, result: FeatureResult) {
        // Shows nothing when detached. It needs onCreateView to have run first, because
        // tvRawSource and recyclerView are lateinit.
        val fragmentActivity = activity ?: return

        val list = mutableListOf<FeatureInfoEntry>()
        for (cat in result.categories()) {
            list.add(FeatureInfoEntry(FeatureType.Category, cat.name()))
            for (item in cat.items()) {
                list.add(FeatureInfoEntry(FeatureType.Item, item.name(), item))
            }
        }

        if (list.isEmpty()) {
            tvRawSource.text = result.rawSource()
        } else {
            recyclerView.adapter = FeatureAdapter(ctx, fragmentActivity.layoutInflater, list) { rawTags ->
                val frag = TagsDialogFragment()
                val args = Bundle()
                // The tag map is passed as a Serializable under the key stringMap.
                args.putSerializable("stringMap", rawTags)
                frag.arguments = args
                FragmentNavigator.showFragment(fragmentActivity, frag)
            }
        }
    }

    /**
     * code is also the RecyclerView view type, so getItemViewType and onCreateViewHolder match up
     * through it.
     */
    enum class FeatureType(val code: Int) {
        Category(0), Item(1);
    }

    /**
     * featureInfo is null for category entries; each item entry carries the item it describes.
     */
    private data class FeatureInfoEntry(
        val type: FeatureType,
        val name: String,
        val featureInfo: FeatureResult.Item? = null
    )

    private abstract class ItemViewHolderBase(itemView: View) : RecyclerView.ViewHolder(itemView)

    private class CategoryViewHolder(itemView: View) : ItemViewHolderBase(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.category_title)
    }

    private class ItemViewHolder(itemView: View) : ItemViewHolderBase(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.name_view)
        val detailView: TextView = itemView.findViewById(R.id.detail_view)
        val coordinatesView: TextView = itemView.findViewById(R.id.coordinates_view)
        val tagsButton: TextView = itemView.findViewById(R.id.tags_button)
    }

    /**
     * cb receives an item's tag map when that item's tags button is clicked.
     */
    private class FeatureAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        private val entries: List<FeatureInfoEntry>,
        private val cb: ((HashMap<*, *>) -> Unit)
    ) : RecyclerView.Adapter<ItemViewHolderBase>() {

        /**
         * Created once for each adapter, from the default coordinate settings.
         */
        private val formatter: CoordinateFormatter = CoordinateProviderFactory.formatterFromDefaults(ctx)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolderBase {
            // Any view type other than 0 gets the item layout.
            return if (viewType == FeatureType.Category.code) {
                val view = inflater.inflate(R.layout.si_category_checked_multiple, parent, false)
                CategoryViewHolder(view)
            } else {
                val view = inflater.inflate(R.layout.si_feature_info, parent, false)
                ItemViewHolder(view)
            }
        }

        override fun getItemCount(): Int {
            return entries.size
        }

        override fun getItemViewType(position: Int): Int {
            return entries[position].type.code
        }

        override fun onBindViewHolder(holder: ItemViewHolderBase, position: Int) {
            val entry = entries[position]
            when (entry.type) {
                // The cast holds because the view type came from this entry's type.
                FeatureType.Category -> (holder as CategoryViewHolder).titleView.text = entry.name
                else -> {
                    (holder as ItemViewHolder).apply {
                        entry.featureInfo?.let {
                            nameView.text = it.name()
                            detailView.applyText(it.detail())
                            // Each branch sets visibility explicitly, because a recycled holder
                            // may still show the previous item's coordinates or tags.
                            it.point()?.let { p3D ->
                                coordinatesView.text = formatter.formatPoint(p3D)
                                coordinatesView.visibility = View.VISIBLE
                            } ?: coordinatesView.run {
                                visibility = View.GONE
                            }
                            it.tags()?.let { tags ->
                                tagsButton.visibility = View.VISIBLE
                                // The listener is replaced on every bind, so a recycled row calls
                                // back with its current item's tags.
                                tagsButton.setOnClickListener {
                                    cb.invoke(tags)
                                }
                            } ?: tagsButton.run {
                                visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_feature_info, container, false)
        val ctx = requireContext()

        tvRawSource = view.findViewById(R.id.rawSource)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(ctx)

        // The cast accepts null but throws if the payload is some other type. Without a payload,
        // the sheet shows neither the list nor the raw text.
        val result = getPayload() as FeatureResult?
        if (result != null) {
            showResult(ctx, result)
        }

        view.findViewById<Button>(R.id.close_button).setOnClickListener {
            dismissSheet()
        }

        return view
    }

}
