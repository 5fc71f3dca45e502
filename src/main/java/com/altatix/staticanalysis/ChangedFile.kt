package com.altatix.staticanalysis

/** A file as the change leaves it: its root-relative path, its lines, and which of them (1-based) the change added. */
data class ChangedFile(
    val path: String,
    val lines: List<String>,
    val added: List<Int>,
)
