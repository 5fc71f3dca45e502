package com.altatix.astgrep

import com.altatix.sourceparser.SyntaxNode

/** What the metavariables of one match are bound to so far. */
class Captures(
    val single: MutableMap<String, SyntaxNode> = HashMap(),
    val multi: MutableMap<String, List<SyntaxNode>> = HashMap(),
) {
    fun copy() = Captures(HashMap(single), HashMap(multi))

    /** Takes the bindings of a try that matched. */
    fun adopt(other: Captures) {
        single.putAll(other.single)
        multi.putAll(other.multi)
    }

    /** Binds `$NAME` to [node]; a name bound before must be bound to the same text. Names starting with `_` bind nothing. */
    fun bind(doc: AstGrep, name: String, node: SyntaxNode): Boolean {
        if (name.startsWith("_")) return true
        val before = single[name] ?: return true.also { single[name] = node }
        return doc.text(before) == doc.text(node)
    }

    /** Binds `$$$NAME` to the named nodes of [nodes]; a bare `$$$` binds nothing. */
    fun bindMany(doc: AstGrep, name: String, nodes: List<SyntaxNode>): Boolean {
        if (name.isEmpty() || name.startsWith("_")) return true
        val named = nodes.filter { it.isNamed }
        val before = multi[name] ?: return true.also { multi[name] = named }
        return before.map(doc::text) == named.map(doc::text)
    }
}
