package com.altatix.client.linter

/** A scan's result: the first findings in file order, how many there are in all, the files scanned and the linter's notes. */
data class LintScan(
    val findings: List<LintScanFinding> = emptyList(),
    val total: Int = 0,
    val files: Int = 0,
    val notes: List<String> = emptyList(),
)
