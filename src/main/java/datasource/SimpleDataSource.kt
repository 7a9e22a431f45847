/*
 * A plain DataSource that simply holds the label and key it was built with.
 */
package datasource

class SimpleDataSource(override val label: String, override val key: String) : DataSource
