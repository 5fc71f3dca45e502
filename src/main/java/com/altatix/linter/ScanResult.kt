package com.altatix.linter

/** Result of a scan over a whole tree. */
data class ScanResult(
    val matches: List<ScanMatch>,
    val total: Int,
    val files: Int,
    val lines: Int,
    val problems: List<String>,
)
