package com.altatix.client.linter

/** The open folder's rules as the screens list them: those that run, the rule files that do not, and those switched off. */
data class LintRules(
    val rules: List<LintRuleSummary>,
    val broken: List<LintBrokenRule>,
    val off: List<String>,
)
