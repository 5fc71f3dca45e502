package com.altatix.client.linter

/** One of a rule's examples: the code, whether it must be flagged, and whether the rule did as it must. */
data class LintExampleResult(
    val code: String,
    val flag: Boolean,
    val ok: Boolean,
)
