package com.altatix.client.linter

/** A rule file that is not run, with why. */
data class LintBrokenRule(
    val file: String,
    val id: String?,
    val problems: List<String>,
)
