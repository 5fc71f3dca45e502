package com.altatix.client.linter

/** Every match of a rule in one named file, or a note on why the file was not read. */
data class LintFileResult(
    val path: String,
    val matches: List<LintMatch> = emptyList(),
    val note: String? = null,
)
