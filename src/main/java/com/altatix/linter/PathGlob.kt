package com.altatix.linter

// A relative path glob: `src/**`, `**/*.{ts,tsx}`, `**/test-data/**`.
//
//   * `*`   one segment, anything short of `/`
//   * `?`   one character, and not a `/`
//   * `**`  any depth, including none; `**/` also matches the files at the very top
//   * `{a,b}` one of the alternatives
// Everything else is itself. A glob without a slash matches the file name at
// any depth.
class PathGlob(val pattern: String) {
    private val regex = Regex(compile(pattern.trim().removePrefix("./").removePrefix("/")))
    /**
     * The slash test runs before a leading "/" is removed, so "/x.kt" is a path glob and matches
     * only a top-level x.kt.
     */
    private val matchesBasename = !pattern.trim().removePrefix("./").contains('/')

    fun matches(path: String): Boolean {
        // Only "./" is stripped from the path. A path starting with "/" matches a path glob only
        // if the glob allows it.
        val relative = path.removePrefix("./")
        // A glob with no slash in it is a rule about file names; with a slash it
        // is a rule about paths.
        val subject = if (matchesBasename) relative.substringAfterLast('/') else relative
        return regex.matches(subject)
    }

    override fun toString(): String = pattern

    private companion object {
        fun compile(glob: String): String {
            val out = StringBuilder()
            var nesting = 0
            var i = 0
            while (i < glob.length) {
                val c = glob[i]
                when {
                    glob.startsWith("**/", i) -> {
                        // `**/` is "any number of whole segments", so the whole
                        // of it becomes optional or `x.kt` would stop
                        // matching `**/x.kt`.
                        out.append("(?:.*/)?")
                        i += 2
                    }
                    glob.startsWith("**", i) -> {
                        out.append(".*")
                        i += 1
                    }
                    c == '*' -> out.append("[^/]*")
                    c == '?' -> out.append("[^/]")
                    c == '{' -> {
                        nesting++
                        out.append("(?:")
                    }
                    // A `}` or `,` outside braces is taken literally.
                    c == '}' && nesting > 0 -> {
                        nesting--
                        out.append(")")
                    }
                    c == ',' && nesting > 0 -> out.append("|")
                    else -> out.append(Regex.escape(c.toString()))
                }
                i++
            }
            // Close any braces left open.
            repeat(nesting) { out.append(")") }
            return out.toString()
        }
    }
}
