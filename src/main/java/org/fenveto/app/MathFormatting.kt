package org.fenveto.app

/**
 * Normalize math in model output to $$...$$ delimiters, leaving code spans
 * and code blocks untouched.
 */
fun normalizeMath(text: String): String {
    val codeSpansAndBlocks = Regex("```[\\s\\S]*?```|~~~[\\s\\S]*?~~~|`[^`\\n]+`")
    val out = StringBuilder()
    var last = 0
    for (match in codeSpansAndBlocks.findAll(text)) {
        out.append(normalizeSegment("$$", text.substring(last, match.range.first)))
        out.append(match.value)
        last = match.range.last + 1
    }
    out.append(normalizeSegment("$$", text.substring(last)))
    return out.toString()
}

private fun normalizeSegment(delimiter: String, segment: String): String {
    val blocks = mutableListOf<String>()
    fun placeholder(math: String): String {
        val body = cleanMath(math)
        blocks += "\n$delimiter\n$body\n$delimiter\n"
        return "\u0001${blocks.lastIndex}\u0002"
    }

    // Undo escapes that turned TeX commands into control characters:
    // \f + rac, \b + eta, \t + heta, \r + ho and the like.
    var normalized = segment.replace("\u000Crac", "\\frac")
    normalized = normalized.replace(Regex("\b(eta|ar|egin|oxed|inom)\\b")) { "\\b${it.groupValues[1]}" }
    normalized = normalized.replace(Regex("\t(ext|imes|heta|frac|an|anh)\\b")) { "\\t${it.groupValues[1]}" }
    normalized = normalized.replace(Regex("\r(ho|ight|angle)\\b")) { "\\r${it.groupValues[1]}" }
    normalized = normalized.replace(Regex("(?:\\\\\\\\|\\\\)\\[([\\s\\S]*?)(?:\\\\\\\\|\\\\)\\]")) {
        placeholder(it.groupValues[1])
    }
    normalized = normalized.replace(Regex("\\$\\$([\\s\\S]*?)\\$\\$")) {
        val body = it.groupValues[1]
        if ('\n' in body) placeholder(body)
        else "$delimiter${cleanMath(body)}$delimiter"
    }
    normalized = normalized.replace(Regex("(?:\\\\\\\\|\\\\)\\(([\\s\\S]*?)(?:\\\\\\\\|\\\\)\\)")) {
        "$delimiter${cleanMath(it.groupValues[1])}$delimiter"
    }
    // Avoid treating currency pairs such as "$12 and $15" as math.
    normalized = normalized.replace(Regex("(?<![\\\\$])\\$(?![$\\s])([^$\\n]+?)(?<!\\s)\\$(?![\\d$])")) {
        val body = it.groupValues[1]
        if (Regex("^\\d[\\d,.]*\\s+(and|or|to)\\b", RegexOption.IGNORE_CASE).containsMatchIn(body)) {
            it.value
        } else "$delimiter${cleanMath(body)}$delimiter"
    }
    normalized = normalized.replace(
        Regex("(?m)^\\s*(\\\\begin\\{(matrix|pmatrix|bmatrix|vmatrix|align\\*?|aligned|equation\\*?|cases)\\}[\\s\\S]*?\\\\end\\{\\2\\})\\s*$")
    ) { placeholder(it.groupValues[1]) }
    normalized = normalized.replace(
        Regex("(?m)^(\\s*\\\\(?:frac|dfrac|sqrt|sum|int|lim)\\b[^\\n]*)$")
    ) { placeholder(it.groupValues[1]) }

    val out = StringBuilder()
    var last = 0
    val alreadyDisplayed = Regex("\\$\\$[\\s\\S]*?\\$\\$")
    for (match in alreadyDisplayed.findAll(normalized)) {
        out.append(normalizeBare(delimiter, normalized.substring(last, match.range.first)))
        out.append(match.value)
        last = match.range.last + 1
    }
    out.append(normalizeBare(delimiter, normalized.substring(last)))
    normalized = out.toString()
    return Regex("\u0001(\\d+)\u0002").replace(normalized) { blocks[it.groupValues[1].toInt()] }
}

private fun cleanMath(math: String): String {
    var out = math.trim()
    // Collapse doubled backslashes before known commands; other "\\" such as
    // matrix row separators stay.
    out = out.replace(
        Regex("\\\\\\\\(?=(?:frac|dfrac|tfrac|sqrt|text|mathrm|mathbf|mathbb|left|right|begin|end|sum|prod|int|lim|alpha|beta|gamma|delta|theta|lambda|mu|pi|sigma|omega|times|cdot|div|partial|infty|vec|hat|bar)\\b)")
    ) { "\\" }
    return out
}

private fun normalizeBare(delimiter: String, segment: String): String {
    val command = "(frac|dfrac|tfrac|sqrt|binom|mathrm|mathbf|text|overline|underline|vec|hat|bar|boxed)"
    val fixed = segment.replace(
        Regex("\\\\\\\\(?=$command\\b)")
    ) { "\\" }
    val pattern = Regex("\\\\$command(?:\\[[^\\]]*\\])?\\s*\\{")
    val out = StringBuilder()
    var last = 0
    for (match in pattern.findAll(fixed)) {
        if (match.range.first < last) continue
        var pos = match.range.last
        var closed = true
        val groups = if (match.groupValues[1].contains("frac") || match.groupValues[1] == "binom") 2 else 1
        repeat(groups) {
            while (pos < fixed.length && fixed[pos].isWhitespace()) pos++
            if (pos >= fixed.length || fixed[pos] != '{') { closed = false; return@repeat }
            var depth = 0
            do {
                if (fixed[pos] == '{') depth++
                else if (fixed[pos] == '}') depth--
                pos++
            } while (depth > 0 && pos < fixed.length)
            if (depth != 0) closed = false
        }
        if (closed) {
            out.append(fixed, last, match.range.first)
            out.append(delimiter).append(fixed, match.range.first, pos).append(delimiter)
            last = pos
        }
    }
    out.append(fixed, last, fixed.length)
    return out.toString()
}
