package feature

import geo.GeoPoint3

/**
 * What a feature query at a map point found (e.g. the features of a tapped overlay), grouped in
 * categories; [rawSource] is the answer as received, shown when nothing could be grouped.
 */
class FeatureResult(private val categories: List<Category>, private val rawSource: String?) {

    class Category(private val name: String, private val items: List<Item>) {
        fun name() = name
        fun items() = items
    }

    class Item(
        private val name: String,
        private val detail: String? = null,
        private val point: GeoPoint3? = null,
        private val tags: HashMap<String, String>? = null
    ) {
        fun name() = name
        fun detail() = detail
        fun point() = point
        fun tags() = tags
    }

    fun categories() = categories

    fun rawSource() = rawSource

    /** True when there is something to show. */
    fun isValid() = categories.any { it.items().isNotEmpty() } || !rawSource.isNullOrBlank()
}
