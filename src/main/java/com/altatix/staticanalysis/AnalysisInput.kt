package com.altatix.staticanalysis

import java.nio.file.Path

/**
 * What a review hands an analyzer: the folder (null when none is open), the changed files, the revision
 * reviewed (null for the working tree) and the repository's folder under the root ("" for the root).
 */
data class AnalysisInput(
    val root: Path?,
    val files: List<ChangedFile>,
    val revision: String? = null,
    val repository: String = "",
)
