package com.altatix.astgrep

import com.altatix.sourceparser.SyntaxNode
import java.util.IdentityHashMap

/**
 * A piece of code with metavariables, matched against a tree node by node.
 *
 * `$NAME` stands for one named node, `$$$NAME` for any number of nodes in a list. Each `$` is written
 * as `µ` before parsing: every grammar reads `µ` as a letter, where several do not read `$` at all.
 */
class Pattern private constructor(
    private val doc: AstGrep,
    private val top: SyntaxNode,
    private val strictness: Strictness,
) : Matcher() {
    // The metavariable each pattern node stands for, when its whole text is one.
    private val singles = IdentityHashMap<SyntaxNode, String>()
    private val multis = IdentityHashMap<SyntaxNode, String>()

    // Each pattern node's children that take part in matching.
    private val parts = IdentityHashMap<SyntaxNode, List<SyntaxNode>>()

    init {
        for (node in top.walk()) {
            val text = doc.text(node)
            MULTI.matchEntire(text)?.let { multis[node] = it.groupValues[1] }
                ?: SINGLE.matchEntire(text)?.let { singles[node] = it.groupValues[1] }
            parts[node] = node.children.filterNot { skipped(it, pattern = true) }
        }
    }

    override fun match(doc: AstGrep, node: SyntaxNode, captures: Captures): Boolean = same(top, node, doc, captures)

    private fun skipped(node: SyntaxNode, pattern: Boolean): Boolean = when {
        node.isMissing -> true
        strictness == Strictness.CST -> false
        node.isComment && strictness >= Strictness.RELAXED -> true
        strictness == Strictness.SMART -> !pattern && !node.isNamed
        else -> !node.isNamed
    }

    private fun same(pattern: SyntaxNode, node: SyntaxNode, doc: AstGrep, captures: Captures): Boolean {
        singles[pattern]?.let { return node.isNamed && captures.bind(doc, it, inner(pattern, node)) }
        if (pattern.kind != node.kind) return false
        val expected = parts.getValue(pattern)
        if (pattern.children.isEmpty()) {
            return (strictness == Strictness.SIGNATURE && pattern.isNamed) || this.doc.text(pattern) == doc.text(node)
        }
        return sequence(expected, 0, node.children, 0, doc, captures)
    }

    /**
     * What a metavariable held in wrappers captures: the node as deep in [node] as the metavariable
     * stands in [pattern], while both only wrap one named node, so `f($A)` captures the argument's value.
     */
    private fun inner(pattern: SyntaxNode, node: SyntaxNode): SyntaxNode {
        val wrapped = pattern.children.singleOrNull { it.isNamed } ?: return node
        return node.children.singleOrNull { it.isNamed }?.let { inner(wrapped, it) } ?: node
    }

    /** Matches the pattern's children from [i] against the node's from [j], trying each way a `$$$` may end. */
    private fun sequence(
        expected: List<SyntaxNode>, i: Int, found: List<SyntaxNode>, j: Int, doc: AstGrep, captures: Captures,
    ): Boolean {
        if (i == expected.size) return (j until found.size).all { skipped(found[it], pattern = false) }
        val part = expected[i]
        multis[part]?.let { name ->
            for (end in j..found.size) {
                val trial = captures.copy()
                if (trial.bindMany(doc, name, found.subList(j, end)) && sequence(expected, i + 1, found, end, doc, trial)) {
                    captures.adopt(trial)
                    return true
                }
            }
            return false
        }
        if (j == found.size) return false
        val trial = captures.copy()
        if (same(part, found[j], doc, trial) && sequence(expected, i + 1, found, j + 1, doc, trial)) {
            captures.adopt(trial)
            return true
        }
        return skipped(found[j], pattern = false) && sequence(expected, i, found, j + 1, doc, captures)
    }

    companion object {
        private val METAVARIABLE = Regex("""\$\$\$([A-Z_][A-Z0-9_]*)?|\$([A-Z_][A-Z0-9_]*)""")
        private val MULTI = Regex("""µµµ([A-Z_][A-Z0-9_]*)?""")
        private val SINGLE = Regex("""µ([A-Z_][A-Z0-9_]*)""")

        /**
         * Compiles [code] in [language]. With a [selector], the code is a context and the pattern is its
         * first node of that kind; without, it is the one node the code is, looked for through the
         * wrappers that only hold it. Code that is not one piece is an [IllegalArgumentException].
         */
        fun compile(
            language: String,
            code: String,
            strictness: Strictness = Strictness.SMART,
            selector: String? = null,
        ): Pattern {
            // A PHP file is text until its tag opens the code, so a pattern without one is given one.
            val php = language == "php" && !code.trimStart().startsWith("<?php")
            val doc = AstGrep(language, (if (php) "<?php " else "") + METAVARIABLE.replace(code) { m ->
                if (m.value.startsWith("$$$")) "µµµ" + m.groupValues[1] else "µ" + m.groupValues[2]
            })
            val top = if (selector != null) {
                doc.root.walk().firstOrNull { it.kind == selector }
                    ?: throw IllegalArgumentException("the context has no $selector")
            } else {
                piece(doc.root).also { if (it === doc.root) throw IllegalArgumentException("it is not one piece") }
            }
            if (top.walk().any { it.kind == "ERROR" }) throw IllegalArgumentException("part of it does not parse")
            return Pattern(doc, top, strictness)
        }

        /** Looks through each node that holds only one other, and perhaps a `;` or PHP's opening tag. */
        private fun piece(root: SyntaxNode): SyntaxNode {
            var node = root
            while (true) {
                val inner = node.children.filterNot { it.isMissing || it.kind == "php_tag" || (!it.isNamed && it.kind == ";") }
                node = inner.singleOrNull()?.takeIf { it.isNamed } ?: return node
            }
        }
    }
}
