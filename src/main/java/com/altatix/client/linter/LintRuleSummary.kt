package com.altatix.client.linter

/** One rule that runs, as a line of the list. */
data class LintRuleSummary(
    val id: String,
    val title: String,
    val severity: String,
    val check: String,
    val language: String?,
    val message: String,
    val file: String,
    val sentence: String,
)
