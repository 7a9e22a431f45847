/*
 * Builds GPX and KML markup as plain strings. Every builder except openTagNoNewline ends its text
 * with a newline. Attribute values pass through escape, while element inserts its value as given
 * and writes null as nothing.
 */
package app.util

/** Builds the tag text of the GPX and KML exports. Values are escaped by the caller with [escape]. */
object XmlTags {
    fun openTag(name: String): String = "<$name>\n"

    fun openTagNoNewline(name: String): String = "<$name>"

    fun openTagAttr(name: String, key: String, value: String): String =
        "<$name $key=\"${escape(value)}\">\n"

    /**
     * Each key is paired with the value at the same index, so values must hold at least as many
     * entries as keys.
     */
    fun openTagAttrs(name: String, keys: Array<String>, values: Array<String>): String {
        val sb = StringBuilder("<").append(name)
        for (i in keys.indices) sb.append(' ').append(keys[i]).append("=\"").append(escape(values[i])).append('"')
        return sb.append(">\n").toString()
    }

    fun element(name: String, value: String?): String = "<$name>${value ?: ""}</$name>\n"

    fun closeTag(name: String): String = "</$name>\n"

    /**
     * Null gives an empty string. The five XML special characters become entities, so Tom's <b>
     * becomes Tom&apos;s &lt;b&gt;.
     */
    fun escape(text: String?): String {
        if (text == null) return ""
        val sb = StringBuilder(text.length)
        for (c in text) {
            when (c) {
                '&' -> sb.append("&amp;")
                '<' -> sb.append("&lt;")
                '>' -> sb.append("&gt;")
                '"' -> sb.append("&quot;")
                '\'' -> sb.append("&apos;")
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }
}
