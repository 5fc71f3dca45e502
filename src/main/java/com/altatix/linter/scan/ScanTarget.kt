package com.altatix.linter.scan

import com.altatix.linter.LinterException

/**
 * A scan's target: everything, or a set of folder paths (relative to the repository root, "/"), each claiming what is inside it. An empty target (or one holding "") is the whole repository.
 */
class ScanTarget(dirs: List<String>) {
    // normal forms, duplicates out: two spellings of one folder draw it once
    val dirs: List<String> = dirs.map(::normal).distinct()

    /**
     * A folder given as "." or "/" normalizes to "". That one entry alone widens the target to the
     * whole repository.
     */
    private val whole = this.dirs.isEmpty() || "" in this.dirs

    // "dir/" for every folder, so path.startsWith is a prefix test; built once
    private val inside = this.dirs.map { "$it/" }

    /** Does a file at [path] (relative to the repository root, "/") lie in the target? */
    fun holds(path: String): Boolean {
        if (whole) return true
        // The trailing "/" keeps "src" from holding "srcx/a.kt". The equality test lets a path
        // that names the folder itself count.
        return dirs.indices.any { i -> path.startsWith(inside[i]) || path == dirs[i] }
    }

    private companion object {
        /** A folder in canonical form: "/" separators, nothing but names; "." drops out, ".." is refused. */
        fun normal(dir: String): String {
            val parts = dir.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
            // a folder climbing out of the open folder is refused with a 400
            if (parts.any { it == ".." }) throw LinterException(400, "That folder is outside the open folder.")
            return parts.joinToString("/")
        }
    }
}
