package com.altatix.staticanalysis.syntax

import org.treesitter.TSLanguage
import java.util.concurrent.ConcurrentHashMap

/** The Tree-sitter grammars the app reads code with, and which of them reads a file. */
object SyntaxGrammars {
    val CODE = listOf(
        "java", "kotlin", "swift", "python", "go", "rust", "c", "cpp",
        "typescript", "tsx", "javascript", "php", "ruby",
    )

    /** Each grammar's code, with the name people read. */
    val LABELS = mapOf(
        "java" to "Java", "kotlin" to "Kotlin", "swift" to "Swift", "python" to "Python", "go" to "Go",
        "rust" to "Rust", "c" to "C", "cpp" to "C++", "typescript" to "TypeScript", "tsx" to "TSX",
        "javascript" to "JavaScript", "php" to "PHP", "ruby" to "Ruby",
    )

    private val ENDINGS = mapOf(
        "java" to "java", "kt" to "kotlin", "kts" to "kotlin", "swift" to "swift", "py" to "python",
        "pyi" to "python", "go" to "go", "rs" to "rust", "c" to "c", "cc" to "cpp", "cpp" to "cpp",
        "cxx" to "cpp", "c++" to "cpp", "hh" to "cpp", "hpp" to "cpp", "hxx" to "cpp", "h++" to "cpp",
        "ts" to "typescript", "mts" to "typescript", "cts" to "typescript", "tsx" to "tsx",
        "js" to "javascript", "mjs" to "javascript", "cjs" to "javascript", "jsx" to "javascript",
        "php" to "php", "rb" to "ruby",
    )

    // What only C++ writes, of what a header may hold.
    private val CPP = Regex("""^\s*(class|namespace|template)\b|::|^\s*(public|private|protected)\s*:""", RegexOption.MULTILINE)

    private val loaded = ConcurrentHashMap<String, TSLanguage>()

    /** The grammar that reads the file at [path], or null for a file no grammar reads; a `.h` is read by its [text]. */
    fun forPath(path: String, text: () -> String): String? {
        if (isHeader(path)) return if (CPP.containsMatchIn(text())) "cpp" else "c"
        val name = path.substringAfterLast('/')
        return ENDINGS[name.substringAfterLast('.', "").lowercase()]
    }

    fun isHeader(path: String): Boolean = path.endsWith(".h", ignoreCase = true)

    /** The codes whose grammar loads on this machine. */
    fun downloaded(): Set<String> = CODE.filter { runCatching { language(it) }.isSuccess }.toSet()

    /** The grammar of [code], loaded once; a grammar that cannot load is an exception, not an error. */
    fun language(code: String): TSLanguage {
        require(code in CODE) { "$code is not a grammar" }
        return loaded.getOrPut(code) {
            try {
                val name = "org.treesitter.TreeSitter" + code.replaceFirstChar(Char::uppercaseChar)
                Class.forName(name).getDeclaredConstructor().newInstance() as TSLanguage
            } catch (e: LinkageError) {
                throw IllegalStateException("the ${LABELS[code]} grammar does not load", e)
            }
        }
    }
}
