/*
 * A finding's line span, end defaulting to start, plus named captured text.
 */
package com.altatix.linter.check

data class LintHit(
    val line: Int,
    val endLine: Int = line,
    val captures: Map<String, String> = emptyMap(),
)
