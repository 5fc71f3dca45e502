/*
 * Turns a JSON ast-grep rule tree into a Matcher by walking it recursively. compile checks the
 * keys of one rule object, builds a matcher for each key it recognises, and joins them so that
 * every present key must hold. Relational keys and the all/any/not combinators call compile again
 * on their nested rules and extend the location path used in error messages, such as
 * "rule.all[1].inside". Every rejection is raised as a RuleProblem that names that path. constrain
 * runs after compile and wraps the finished matcher with per-capture rules that are compiled the
 * same way.
 */
package com.altatix.linter.rule

import com.altatix.astgrep.Matcher
import com.altatix.astgrep.Pattern
import com.altatix.astgrep.Strictness
import com.altatix.linter.check.BudgetedText
import tools.jackson.databind.JsonNode
import java.util.Locale

/**
 * Compiles an ast-grep rule into a [Matcher]. We support the useful subset of ast-grep's
 * rule syntax — patterns, relational rules (inside/has/precedes/follows), combinators (all/any/
 * not), regex, and constraints — and reject the unsupported parts (`matches`, `nthChild`, `range`)
 * with a clear [RuleProblem] rather than silently ignoring them.
 *
 * `stopBy` is accepted only as `end`, because our relational combinators already
 * search unbounded; `field` is rejected.
 */
object AstGrepRules {
    /**
     * This order sets the order in which relational parts are appended; relation maps any name
     * other than the first three to follows, so only these four names may reach it.
     */
    private val RELATIONS = listOf("inside", "has", "precedes", "follows")
    private val POSITIVE = setOf("pattern", "kind", "regex", "all", "any")
    private val UNSUPPORTED = setOf("matches", "nthChild", "range")

    /** Compile one rule object into a matcher. */
    fun compile(
        language: String,
        node: JsonNode,
        where: String = "rule",
    ): Matcher {
        if (!node.isObject) {
            throw RuleProblem("$where must be a rule object (pattern, kind, regex, inside, has, all, any, not)")
        }
        // The checks run in this order: unsupported keys, then unknown keys, then the need for a
        // positive key, so a rule made only of `not` or `inside` is rejected at the third check.
        val keys = node.propertyNames()
        keys.firstOrNull { it in UNSUPPORTED }?.let {
            throw RuleProblem("$where uses `$it`, which this linter does not support yet")
        }
        // stopBy stays inside the relation object that relation hands back to compile, so it must
        // pass this check.
        keys.firstOrNull { it !in POSITIVE && it !in RELATIONS && it != "not" && it != "stopBy" && it != "field" }?.let {
            throw RuleProblem("$where has an unknown key `$it`")
        }
        if (keys.none { it in POSITIVE }) {
            throw RuleProblem("$where needs one of pattern, kind, regex, all or any to say what it matches")
        }

        val parts = ArrayList<Matcher>()
        node.get("pattern")?.let { parts += pattern(language, it, "$where.pattern") }
        node.get("kind")?.let { parts += Matcher.kind(string(it, "$where.kind")) }
        node.get("regex")?.let { parts += regex(string(it, "$where.regex"), "$where.regex") }
        for (relation in RELATIONS) {
            node.get(relation)?.let { parts += relation(language, relation, it, "$where.$relation") }
        }
        node.get("all")?.let { parts += Matcher.all(*list(language, it, "$where.all").toTypedArray()) }
        node.get("any")?.let { parts += Matcher.any(*list(language, it, "$where.any").toTypedArray()) }
        node.get("not")?.let { parts += compile(language, it, "$where.not").not() }
        // A lone part is returned as it is; several are joined with all, so {pattern, kind}
        // matches only nodes that satisfy both.
        return parts.singleOrNull() ?: Matcher.all(*parts.toTypedArray())
    }

    /**
     * Attach a rule-level `constraints` block: each named capture must itself match the given
     * rule. `constraints: {D: {kind: "identifier"}}` keeps a finding only when the capture
     * `D` is an identifier.
     */
    fun constrain(
        language: String,
        matcher: Matcher,
        constraints: JsonNode?,
    ): Matcher {
        if (constraints == null || constraints.isNull) return matcher
        if (!constraints.isObject) throw RuleProblem("constraints must map a capture's name to a rule")
        // Each capture's rule is compiled with the path "constraints.NAME"; an empty object gives
        // an empty map, and the matcher comes back unchanged.
        val map = constraints.properties().associate { (name, rule) -> name to compile(language, rule, "constraints.$name") }
        return if (map.isEmpty()) matcher else matcher.constrainedBy(map)
    }

    // --- single-key rules ------------------------------------------------------------------------

    private fun pattern(
        language: String,
        node: JsonNode,
        where: String,
    ): Matcher =
        try {
            if (node.isString) {
                Pattern.compile(language, node.asString())
            } else if (node.isObject) {
                val context = node.get("context")?.let { string(it, "$where.context") }
                    ?: throw RuleProblem("$where needs a `context`")
                // The strictness text is compared with enum names ignoring case, so "Smart"
                // selects SMART; when the key is absent, SMART is used.
                val strictness = node.get("strictness")?.let { strictness ->
                    Strictness.entries.firstOrNull { it.name.equals(string(strictness, "$where.strictness"), ignoreCase = true) }
                        ?: throw RuleProblem(
                            "$where.strictness must be one of " +
                                Strictness.entries.joinToString { it.name.lowercase(Locale.ROOT) },
                        )
                } ?: Strictness.SMART
                Pattern.compile(language, context, strictness, node.get("selector")?.let { string(it, "$where.selector") })
            } else {
                throw RuleProblem("$where must be code, or an object with `context`")
            }
        } catch (problem: IllegalArgumentException) {
            throw RuleProblem("$where is not one piece of code this language's grammar reads: ${problem.message}")
        }

    private fun regex(
        pattern: String,
        where: String,
    ): Matcher {
        val re = try {
            Regex(pattern)
        } catch (_: Throwable) {
            throw RuleProblem("$where is not a valid regular expression")
        }
        // containsMatchIn accepts a match anywhere in the node's text, so regex "foo" matches a
        // node whose text is "myfoo"; the text is wrapped in BudgetedText before the search.
        return Matcher.predicate { doc, node -> re.containsMatchIn(BudgetedText(doc.text(node))) }
    }

    private fun relation(
        language: String,
        name: String,
        node: JsonNode,
        where: String,
    ): Matcher {
        // A non-string stopBy, or any value other than "end", is rejected.
        node.get("stopBy")?.let { stop ->
            if (!stop.isString || stop.asString() != "end") {
                throw RuleProblem(
                    "$where.stopBy: only `end` is supported (a relation looks at every ancestor, descendant or sibling)",
                )
            }
        }
        node.get("field")?.let { throw RuleProblem("$where uses `field`, which this linter does not support yet") }
        // The relation's own object is compiled as a rule, so {inside: {kind: "x", stopBy: "end"}}
        // compiles kind "x" and wraps it in inside.
        val target = compile(language, node, where)
        return when (name) {
            "inside" -> Matcher.inside(target)
            "has" -> Matcher.has(target)
            "precedes" -> Matcher.precedes(target)
            else -> Matcher.follows(target)
        }
    }

    private fun list(
        language: String,
        node: JsonNode,
        where: String,
    ): List<Matcher> {
        // Non-arrays and empty arrays are both rejected, so `all: []` is an error; each child's
        // index is added to its path.
        if (!node.isArray || node.isEmpty) throw RuleProblem("$where must be a list of rules")
        return node.values().mapIndexed { i, child -> compile(language, child, "$where[$i]") }
    }

    private fun string(
        node: JsonNode,
        where: String,
    ): String {
        // Non-string nodes become null, so numbers, objects and blank text all fail with the same
        // message.
        val text = if (node.isString) node.asString() else null
        if (text.isNullOrBlank()) throw RuleProblem("$where must be text")
        return text
    }
}
