package com.mirevik.common.core.segment

internal object ParamSubstitutor {
    /**
     * Replaces `$p.<key>` tokens in [text] with the matching values from [params], in a single
     * pass. Unknown keys (no entry in [params]) are left as-is.
     */
    internal fun applyParamSubstitution(text: String, params: Map<String, String>): String {
        if (params.isEmpty()) return text
        if (text.isEmpty()) return text
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // The i + 2 bound keeps the three-character check inside the text, so a trailing "$p"
            // or "$p." is copied as is.
            if (i + 2 < text.length && text[i] == '$' && text[i + 1] == 'p' && text[i + 2] == '.') {
                val start = i + 3
                var end = start
                // A key is made of letters, digits and underscores only, so "$p.a_1-x" gives the
                // key "a_1".
                while (end < text.length && (text[end].isLetterOrDigit() || text[end] == '_')) end++
                if (end > start) {
                    val key = text.substring(start, end)
                    val value = params[key]
                    if (value != null) {
                        sb.append(value)
                        // Resuming after the key means an inserted value is never rescanned, so
                        // "$p." inside a value stays as written.
                        i = end
                        continue
                    }
                }
            }
            sb.append(text[i])
            i++
        }
        return sb.toString()
    }

    /**
     * The set of `$p.<key>` references in [text] that have no matching entry in [params].
     */
    internal fun unresolvedParamRefs(text: String, params: Map<String, String>): Set<String> {
        if (text.isEmpty()) return emptySet()
        val missing = mutableSetOf<String>()
        var i = 0
        while (i < text.length) {
            if (i + 2 < text.length && text[i] == '$' && text[i + 1] == 'p' && text[i + 2] == '.') {
                val start = i + 3
                var end = start
                while (end < text.length && (text[end].isLetterOrDigit() || text[end] == '_')) end++
                if (end > start) {
                    val key = text.substring(start, end)
                    // A missing key that appears more than once is reported once, because the
                    // result is a set.
                    if (!params.containsKey(key)) missing += key
                    i = end
                    continue
                }
            }
            i++
        }
        return missing
    }
}
