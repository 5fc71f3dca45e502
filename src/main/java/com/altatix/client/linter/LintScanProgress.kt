package com.altatix.client.linter

/**
 * Where the folder's scan stands: idle, scanning, then done, stopped or failed. The revision grows
 * with every update, so a screen keeps only the newest.
 */
data class LintScanProgress(
    val root: String = "",
    val id: String? = null,
    val state: String = "idle",
    val filter: List<String> = emptyList(),
    val files: Int = 0,
    val scanned: Int = 0,
    val found: Int = 0,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val result: LintScan? = null,
    val error: String? = null,
    val revision: Long = 0,
)
