package app.waypoint.ui

/** Shows the raw tags of a map feature (argument "stringMap", a map of key to value), sorted by key. */
class TagsDialogFragment : InfoFragment() {

    @Suppress("DEPRECATION")
    override fun rows(): List<Pair<String, String>> {
        val map = arguments?.getSerializable("stringMap") as? Map<*, *> ?: return emptyList()
        return map.entries.map { (k, v) -> k.toString() to v?.toString().orEmpty() }.sortedBy { it.first }
    }
}
