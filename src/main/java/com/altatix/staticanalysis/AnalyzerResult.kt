package com.altatix.staticanalysis

/** An analyzer's findings, and its notes on what it could not do. */
data class AnalyzerResult(
    val findings: List<AnalyzerFinding>,
    val notes: List<String> = emptyList(),
)
