package util

/**
 * Builds a plain-text report line by line: a title underlined with '=', plain and indented lines.
 */
class ReportBuilder {

    private val sb = StringBuilder()

    fun addTitle(title: String) {
        sb.append(title).append('\n')
        sb.append("=".repeat(title.length)).append('\n')
    }

    fun addLine(line: String) {
        sb.append(line).append('\n')
    }

    fun addIndentedLine(line: String, indent: Int) {
        sb.append(" ".repeat(indent)).append(line).append('\n')
    }

    override fun toString(): String = sb.toString()
}
