package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor

/**
 * One node of a Tree-sitter syntax tree, copied out of the native tree so that it can be matched and
 * kept after the native tree is freed. Offsets are UTF-8 byte offsets; lines are 1-based.
 */
class SyntaxNode(
    val kind: String,
    val field: String?,
    val isNamed: Boolean,
    val isMissing: Boolean,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
    // The node's place among its parent's children.
    val index: Int,
) {
    var parent: SyntaxNode? = null
        private set

    private val kids = ArrayList<SyntaxNode>()
    val children: List<SyntaxNode> get() = kids

    val isComment: Boolean get() = "comment" in kind

    /** This node and every node below it, in the order they stand in the text. */
    fun walk(): List<SyntaxNode> {
        val out = ArrayList<SyntaxNode>()
        val stack = ArrayDeque(listOf(this))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            out += node
            for (i in node.kids.indices.reversed()) stack.addLast(node.kids[i])
        }
        return out
    }

    /** The parent, its parent, and so on to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    companion object {
        /** Parses [text] with [language] and copies the whole tree out. */
        fun parse(language: TSLanguage, text: String): SyntaxNode = TSParser().use { parser ->
            parser.setLanguage(language)
            val tree = parser.parseString(null, text) ?: throw IllegalStateException("the parser gave no tree")
            tree.use { TSTreeCursor(it.rootNode).use { cursor -> copy(cursor, 0) } }
        }

        private fun copy(cursor: TSTreeCursor, index: Int): SyntaxNode {
            val native = cursor.currentNode()
            val start = native.startPoint
            val end = native.endPoint
            val node = SyntaxNode(
                kind = native.type,
                field = cursor.currentFieldName(),
                isNamed = native.isNamed,
                isMissing = native.isMissing,
                startByte = native.startByte,
                endByte = native.endByte,
                startLine = start.row + 1,
                // A node that ends with its line break ends on that line, not at the start of the next.
                endLine = if (end.column == 0 && end.row > start.row) end.row else end.row + 1,
                index = index,
            )
            if (cursor.gotoFirstChild()) {
                do {
                    node.kids += copy(cursor, node.kids.size).also { it.parent = node }
                } while (cursor.gotoNextSibling())
                cursor.gotoParent()
            }
            return node
        }
    }
}
