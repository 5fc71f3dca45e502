package com.altatix.astgrep

import com.altatix.sourceparser.SyntaxNode
import com.altatix.staticanalysis.syntax.SyntaxGrammars

/**
 * One text parsed with one grammar, to be searched with a [Matcher].
 *
 * A grammar that cannot load is an exception here, never an error, so that a caller can name it.
 */
class AstGrep(val language: String, text: String) {
    // Tree-sitter's offsets count UTF-8 bytes, so the text is sliced as bytes.
    private val bytes = text.toByteArray(Charsets.UTF_8)

    val root: SyntaxNode = try {
        SyntaxNode.parse(SyntaxGrammars.language(language), text)
    } catch (e: LinkageError) {
        throw IllegalStateException("the ${SyntaxGrammars.LABELS[language] ?: language} grammar does not load", e)
    }

    fun text(node: SyntaxNode): String = text(node.startByte, node.endByte)

    internal fun text(start: Int, end: Int): String = String(bytes, start, end - start, Charsets.UTF_8)

    /** Every node the matcher matches, in the order they stand in the text, each with what it captured. */
    fun findAll(matcher: Matcher): List<Match> = root.walk().mapNotNull { node ->
        val captures = Captures()
        if (matcher.match(this, node, captures)) Match(this, node, captures.single, captures.multi) else null
    }
}

/** A node a matcher matched, and the nodes its metavariables captured. */
class Match(
    private val doc: AstGrep,
    val node: SyntaxNode,
    val captures: Map<String, SyntaxNode>,
    val multiCaptures: Map<String, List<SyntaxNode>>,
) {
    /** The text a `$$$NAME` captured, from its first node to its last; null when it captured none. */
    fun captureMany(name: String): String? {
        val nodes = multiCaptures[name]?.takeIf { it.isNotEmpty() } ?: return null
        return doc.text(nodes.first().startByte, nodes.last().endByte)
    }
}
