package com.altatix.staticanalysis

/** One thing an analyzer reports, at a line of a file. */
data class AnalyzerFinding(
    val analyzerId: String,
    val rule: String,
    val title: String,
    val file: String,
    val line: Int,
    val message: String,
    val severity: String,
)
