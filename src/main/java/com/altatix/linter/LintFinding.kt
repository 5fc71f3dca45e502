package com.altatix.linter

// Rules & findings (pure; no IO).
data class LintFinding(val rule: LintRule, val path: String, val line: Int, val endLine: Int, val message: String)
