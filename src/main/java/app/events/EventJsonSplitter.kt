/*
 * Splits one cached line into separate JSON object strings. Commas at either end are stripped and
 * comma runs collapsed before splitting; for example ",,{a},,{b}," becomes "{a},{b}", which splits
 * into "{a}" and "{b}".
 */
package app.events

object EventJsonSplitter {
    fun split(line: String): Iterator<String> {
        var lo = 0
        while (lo < line.length && line[lo] == ',') lo++
        var hi = line.length - 1
        while (hi >= lo && line[hi] == ',') hi--
        val trimmed = line.substring(lo, hi + 1).replace(COMMA_RUN_REGEX, ",")
        return BRACE_COMMA_REGEX.split(trimmed, 0).iterator()
    }
    private val COMMA_RUN_REGEX = ",{2,}".toRegex()

    // lookbehind for closing brace + comma + lookahead for opening brace
    private val BRACE_COMMA_REGEX = "(?<=\\}),(?=\\{)".toRegex()
}
