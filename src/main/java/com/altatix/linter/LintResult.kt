/*
 * Pairs a list of findings with free-text notes; notes default to an empty list.
 */
package com.altatix.linter

data class LintResult(
    val findings: List<LintFinding>,
    val notes: List<String> = emptyList(),
)
