package com.altatix.linter.rule

/** A rule that could not be used, with the file it came from and the problems found in it. */
data class BrokenRule(
    val file: String,
    val id: String?,
    val problems: List<String>,
)
