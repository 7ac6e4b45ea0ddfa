/*
 * Rewrites announcement HTML so Android's basic HTML rendering can show tables. Each table becomes
 * a monospaced <tt> paragraph: cells are stripped to plain text, padded with non-breaking spaces
 * to the widest entry in their column, and the first row is followed by a dash rule. Wide East
 * Asian characters count as two columns so the padding lines up.
 */
package cn.mimetra.clashclient.core

object AnnouncementHtml {
    private val tablePattern = Regex("(?is)<table\\b.*?</table>")
    private val rowPattern = Regex("(?is)<tr\\b[^>]*>(.*?)</tr>")
    private val cellPattern = Regex("(?is)<t[hd]\\b[^>]*>(.*?)</t[hd]>")
    private val tagPattern = Regex("<[^>]*>")

    fun prepareForAndroid(html: String): String {
        if (html.isBlank()) return html
        var result = tablePattern.replace(html) { match -> renderTable(match.value) }
        // Table rows are joined with '\n', which HTML would collapse, so a newline is turned into
        // <br> only when the text after it reaches </tt> with no further tag.
        result = Regex("\n(?=[^<]+</tt>)")
            .replace(result, "<br>")
        return result
    }

    private fun renderTable(table: String): String {
        // Rows with no th/td cells are dropped, so a table with none of them renders as an empty
        // string.
        val rows = rowPattern.findAll(table).map { row ->
            cellPattern.findAll(row.value).map { cell ->
                cell.groupValues[1].plainText()
            }.toList()
        }.filter { it.isNotEmpty() }.toList()
        if (rows.isEmpty()) return ""
        val columns = rows.maxOf { it.size }
        // For rows ["Plan","价格"] and ["Basic","10"], column 0 is 5 wide and column 1 is 4 wide,
        // because each of the two wide characters counts as 2.
        val widths = IntArray(columns) { column ->
            rows.maxOf { row -> displayWidth(row.getOrElse(column) { "" }) }
        }
        return buildString {
            append("<p><tt>")
            rows.forEachIndexed { rowIndex, row ->
                val line = buildString {
                    for (column in 0 until columns) {
                        val value = row.getOrElse(column) { "" }
                        append(value)
                        if (column < columns - 1) {
                            // The last column gets no padding. For example, "Plan" in a 5-wide
                            // column gets 5-4+2=3 non-breaking spaces.
                            repeat(widths[column] - displayWidth(value) + COLUMN_GAP) {
                                append('\u00A0')
                            }
                        }
                    }
                }
                // Escaping after padding keeps entity text out of the width count.
                append(line.escapeHtml())
                if (rowIndex == 0) {
                    append('\n')
                    append("-".repeat((widths.sum() + (columns - 1) * COLUMN_GAP).coerceAtMost(60)))
                }
                append('\n')
            }
            append("</tt></p>")
        }
    }

    private fun String.plainText(): String {
        return tagPattern.replace(this, "")
            .replace("&nbsp;", " ")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#34;", "\"")
            .replace("&amp;", "&")
            .collapseWhitespace()
    }

    private fun String.escapeHtml(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun String.collapseWhitespace(): String = replace(Regex("\\s+"), " ").trim()

    internal fun displayWidth(text: String): Int = text.sumOf { if (it.isWideCharacter()) 2 else 1 }

    private fun Char.isWideCharacter(): Boolean {
        return code in 0x1100..0x115F ||
            code in 0x2E80..0xA4CF ||
            code in 0xAC00..0xD7A3 ||
            code in 0xF900..0xFAFF ||
            code in 0xFE30..0xFE4F ||
            code in 0xFF00..0xFF60 ||
            code in 0xFFE0..0xFFE6
    }

    private const val COLUMN_GAP = 2
}
