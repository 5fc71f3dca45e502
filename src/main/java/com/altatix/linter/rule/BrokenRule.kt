package com.altatix.linter.rule

/** A rule that could not be used, with the file it came from and the problems found in it. */
public data class BrokenRule(
    public val file: String,
    public val id: String?,
    public val problems: List<String>,
)
