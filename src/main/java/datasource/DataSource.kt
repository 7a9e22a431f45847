package datasource

/** Where a layer's data comes from: a label to show and the key the data source is known by. */
interface DataSource {
    val label: String
    val key: String
}
