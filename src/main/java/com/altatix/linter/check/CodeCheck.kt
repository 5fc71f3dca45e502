package com.altatix.linter.check

import com.altatix.astgrep.AstGrep
import com.altatix.astgrep.Matcher
import com.altatix.staticanalysis.syntax.SyntaxGrammars

/** One ast-grep matcher run across the live AST of a parsed source file. */
class CodeCheck(val language: String, private val matcher: Matcher) : LintCheck {
    override val kind: String get() = KIND

    /** The parser's file classing decides which grammar reads it. */
    override fun appliesTo(path: String): Boolean {
        // Classes by path alone, since appliesTo must work without reading the file.
        val grammar = SyntaxGrammars.forPath(path) { "" }
        // A cpp rule also takes header files, which path classing may not file under cpp.
        return grammar == language || (language == "cpp" && SyntaxGrammars.isHeader(path))
    }

    override fun find(source: LintSource): List<LintHit> {
        // Only the grammar the rule was written for runs here.
        if (source.grammar != language) return emptyList()
        // A file with no grammar gives no hits. The tree is parsed once per source and shared by
        // every code rule.
        val tree = parse { source.tree() } ?: return emptyList()
        return hits(tree) { "its pattern takes too long on ${source.path}" }
    }

    override fun findInExample(text: String): List<LintHit> =
        hits(parse { AstGrep(language, text) }) {
            "its pattern takes too long on an example"
        }

    /**
     * A read that fails says whether the grammar is missing from this machine or the file could
     * not be read with it.
     */
    private fun <T> parse(read: () -> T): T = try {
        read()
    } catch (e: BudgetedText.BudgetExceeded) {
        throw e
    } catch (e: Exception) {
        val label = SyntaxGrammars.LABELS[language] ?: language
        throw LintCheckFailed(
            if (language in SyntaxGrammars.downloaded()) "the file could not be read as $label"
            else "the $label grammar is not on this machine yet"
        )
    }

    private fun hits(tree: AstGrep, failure: () -> String): List<LintHit> = try {
        tree.findAll(matcher).map { match ->
            LintHit(
                line = match.node.startLine,
                endLine = match.node.endLine,
                captures = match.captures.mapValues { tree.text(it.value) } +
                        match.multiCaptures.keys.associateWith {
                            // A multi capture with nothing captured becomes an empty string, so
                            // every declared key is always present.
                            match.captureMany(it).orEmpty()
                        },
            )
        }.distinctBy { it.line }
    } catch (e: BudgetedText.BudgetExceeded) {
        throw LintCheckFailed(failure())
    }

    companion object {
        const val KIND = "code"

        /** The names people write, mapped onto the codes the parser files under. */
        private val ALIASES = mapOf(
            "kt" to "kotlin",
            "ts" to "typescript",
            "js" to "javascript",
            "jsx" to "javascript",
            "py" to "python",
            "rs" to "rust",
            "golang" to "go",
            "rb" to "ruby",
            "c++" to "cpp",
            "cc" to "cpp",
        )

        /** The grammar a language names, or null if this scanner has no parser for it. */
        fun grammar(language: String): String? {
            // For example " C++ " becomes "c++", then the alias gives "cpp". Codes not in
            // SyntaxGrammars.CODE give null.
            val name = language.trim().lowercase()
            val code = ALIASES[name] ?: name
            return code.takeIf { it in SyntaxGrammars.CODE }
        }
    }
}
