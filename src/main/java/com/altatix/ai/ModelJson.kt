package com.altatix.ai

import tools.jackson.databind.json.JsonMapper

/** Reads the JSON a model answers with, wherever in its reply it put it. */
object ModelJson {
    private val JSON: JsonMapper = JsonMapper.builder().build()

    /**
     * The first whole JSON object in [reply], fenced, bare or inside prose; null when there is none.
     * A brace in prose that opens no object is passed over.
     */
    fun objectIn(reply: String): String? {
        var from = reply.indexOf('{')
        while (from >= 0) {
            val end = closing(reply, from)
            if (end > 0) {
                val candidate = reply.substring(from, end + 1)
                if (runCatching { JSON.readTree(candidate).isObject }.getOrDefault(false)) return candidate
            }
            from = reply.indexOf('{', from + 1)
        }
        return null
    }

    /** The index of the brace that closes the one at [start], braces inside strings aside; -1 when none does. */
    private fun closing(text: String, start: Int): Int {
        var depth = 0
        var quoted = false
        var i = start
        while (i < text.length) {
            val c = text[i]
            when {
                quoted && c == '\\' -> i++
                c == '"' -> quoted = !quoted
                quoted -> {}
                c == '{' -> depth++
                c == '}' -> if (--depth == 0) return i
            }
            i++
        }
        return -1
    }
}
