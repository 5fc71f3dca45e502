package com.altatix.astgrep

import com.altatix.sourceparser.SyntaxNode

/**
 * A test of one node of a tree, binding metavariables as it goes. Parts of a rule share one set of
 * captures, so a `$NAME` used in two parts must stand for the same text in both.
 */
abstract class Matcher {
    /** Whether [node] matches; [captures] holds what it bound, and is left unspecified when it does not match. */
    abstract fun match(doc: AstGrep, node: SyntaxNode, captures: Captures): Boolean

    /** Matches on a copy of the captures, taking them only when it matches, so a failed try binds nothing. */
    fun attempt(doc: AstGrep, node: SyntaxNode, captures: Captures): Boolean {
        val trial = captures.copy()
        if (!match(doc, node, trial)) return false
        captures.adopt(trial)
        return true
    }

    /** Matches what this does not; what it would capture is not kept. */
    fun not(): Matcher = of { doc, node, captures -> !match(doc, node, captures.copy()) }

    /** Keeps a match only when each named capture also matches its rule. */
    fun constrainedBy(constraints: Map<String, Matcher>): Matcher = of { doc, node, captures ->
        match(doc, node, captures) && constraints.all { (name, rule) ->
            captures.single[name]?.let { rule.attempt(doc, it, captures) } == true
        }
    }

    companion object {
        private fun of(test: (AstGrep, SyntaxNode, Captures) -> Boolean): Matcher = object : Matcher() {
            override fun match(doc: AstGrep, node: SyntaxNode, captures: Captures) = test(doc, node, captures)
        }

        fun kind(kind: String): Matcher = of { _, node, _ -> node.kind == kind }

        fun predicate(test: (AstGrep, SyntaxNode) -> Boolean): Matcher = of { doc, node, _ -> test(doc, node) }

        fun all(vararg parts: Matcher): Matcher = of { doc, node, captures -> parts.all { it.match(doc, node, captures) } }

        fun any(vararg parts: Matcher): Matcher = of { doc, node, captures -> parts.any { it.attempt(doc, node, captures) } }

        /** Some ancestor matches [target]. */
        fun inside(target: Matcher): Matcher = of { doc, node, captures ->
            node.ancestors().any { target.attempt(doc, it, captures) }
        }

        /** Some node below matches [target]. */
        fun has(target: Matcher): Matcher = of { doc, node, captures ->
            node.walk().drop(1).any { target.attempt(doc, it, captures) }
        }

        /** Some later sibling matches [target]. */
        fun precedes(target: Matcher): Matcher = of { doc, node, captures ->
            siblings(node).drop(node.index + 1).any { target.attempt(doc, it, captures) }
        }

        /** Some earlier sibling matches [target], the nearest tried first. */
        fun follows(target: Matcher): Matcher = of { doc, node, captures ->
            siblings(node).take(node.index).asReversed().any { target.attempt(doc, it, captures) }
        }

        private fun siblings(node: SyntaxNode): List<SyntaxNode> = node.parent?.children ?: emptyList()
    }
}
