package com.altatix.linter.check

import com.altatix.astgrep.AstGrep
import com.altatix.staticanalysis.syntax.SyntaxGrammars

/**
 * One read text file, shared by every rule that checks it.
 */
class LintSource(val path: String, val text: String) {
    /**
     * text.lines() splits on \n, \r\n and \r, and a trailing line break yields a final empty line.
     */
    val lines: List<String> by lazy { text.lines() }

    /** The grammar the file names by its parser's classification. */
    val grammar: String? by lazy { SyntaxGrammars.forPath(path) { text } }

    private var parsed: AstGrep? = null

    /** The live tree, parsed once however many code rules check the file. */
    fun tree(): AstGrep? {
        // A file with no grammar is never parsed and returns null on every call.
        val language = grammar ?: return null
        val existing = parsed
        if (existing != null) return existing
        val tree = AstGrep(language, text)
        parsed = tree
        return tree
    }
}
