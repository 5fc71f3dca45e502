package com.altatix.client.linter

/** One violation a scan found. */
data class LintScanFinding(
    val rule: String,
    val severity: String,
    val path: String,
    val line: Int,
    val message: String,
)
