package com.altatix.client.linter

/**
 * A draft rule, tried: what it is, how its examples fared, where it matches in the folder and in
 * the files named. A rule that does not read carries only its id, its text and its problems.
 */
data class LintRuleTrial(
    val id: String,
    val yaml: String,
    val problems: List<String> = emptyList(),
    val title: String = "",
    val severity: String = "",
    val check: String = "",
    val language: String? = null,
    val message: String = "",
    val sentence: String = "",
    val examples: List<LintExampleResult> = emptyList(),
    val matches: List<LintMatch> = emptyList(),
    val total: Int = 0,
    val files: Int = 0,
    val lines: Int = 0,
    val tried: List<LintFileResult> = emptyList(),
    val ready: Boolean = false,
)
