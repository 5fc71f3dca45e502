package com.altatix.client.linter

/** A line a rule matches, with its text. */
data class LintMatch(
    val path: String,
    val line: Int,
    val text: String,
)
