package com.altatix.linter.rule

import com.altatix.linter.LintRule
import com.altatix.linter.RuleExamples
import com.altatix.linter.RuleProof
import com.altatix.linter.RuleScope
import com.altatix.linter.check.CodeCheck
import com.altatix.linter.check.LintCheck
import com.altatix.linter.check.TextCheck
import tools.jackson.databind.JsonNode
import tools.jackson.dataformat.yaml.YAMLMapper

/**
 * Reads one rule file in the ast-grep format into a [LintRule]. A code rule is written in ast-grep's
 * own `rule:` and `constraints:` shape. A YAML that is not understood is a [RuleRead.Broken] with a
 * named reason.
 */
object RuleReader {
    private val yaml: YAMLMapper = YAMLMapper.builder().build()

    /**
     * First character a letter or digit, then up to 79 letters, digits, `_`, `.` or `-`: 80 in
     * all. No `/` is allowed, and an id like `.x` is refused.
     */
    private val idPattern = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,79}$")

    /** ast-grep's severity scale, mapped onto the gradings the linter speaks. */
    private val astGrepSeverity =
        mapOf(
            "error" to "blocker",
            "warning" to "concern",
            "info" to "nit",
            "hint" to "nit",
        )

    private val known =
        setOf(
            "id",
            "title",
            "severity",
            "message",
            "note",
            "sentence",
            "check",
            "language",
            "files",
            "ignores",
            "tests",
            "rule",
            "constraints",
            "regex",
            "examples",
            "url",
            "metadata",
        )

    /**
     * Checked before `known`, so these ast-grep keys get their own message rather than "unknown
     * key".
     */
    private val unsupported = setOf("fix", "utils", "transform", "rewriters", "labels")

    /**
     * Reads one rule. With [prove], the rule is checked by [RuleProof] and is broken if that finds
     * problems. Off is read before anything is proven, so a disabled rule is not proven.
     */
    fun read(
        file: String,
        text: String,
        prove: Boolean = true,
    ): RuleRead {
        val node =
            try {
                yaml.readTree(text)
            } catch (e: Exception) {
                return broken(file, null, "it is not valid YAML")
            }
        if (node == null || !node.isObject) {
            return broken(file, null, "it must be a YAML mapping with an id, a message and a rule")
        }
        // A non-string id, such as a number, reads as null and is reported below.
        val id = node.get("id")?.takeIf { it.isString }?.asString()?.trim()
        val problems = mutableListOf<String>()
        // Be strict, do NOT half-recognise: unknown keys are rejected.
        for (key in node.propertyNames()) {
            when (key) {
                in unsupported -> problems += "`$key` is not supported yet" // fix, utils, transform, rewriters, labels
                !in known -> problems += "it has an unknown key `$key`"
            }
        }
        if (id == null || !idPattern.matches(id)) {
            problems += "its id must be letters, digits, '-', '_' or '.', at most 80"
        }
        // Either key is enough; with both, `message: A` and `note: B` give "A B".
        val message = listOfNotNull(node.text("message"), node.text("note")).joinToString(" ")
        if (message.isBlank()) problems += "it has no message"
        // A rule set to off with an id is a disable, whatever other problems the file has.
        val severity = severity(node, problems)
        // Only a missing id stops this; an id that fails idPattern still gives a disable.
        if (severity == "off" && id != null) return RuleRead.Off(id)
        // Check and scope fail separately, so both of their problems are listed in one read.
        val check =
            try {
                check(node)
            } catch (e: RuleProblem) {
                problems += e.message.orEmpty()
                null
            }
        val scope =
            try {
                scope(node)
            } catch (e: RuleProblem) {
                problems += e.message.orEmpty()
                null
            }
        // Each null here already has a problem recorded; these checks let the values below be used
        // as non-null.
        if (problems.isNotEmpty() || id == null || check == null || scope == null || severity == null) {
            return broken(file, id, *problems.toTypedArray())
        }
        val rule =
            LintRule(
                id = id,
                title = node.text("title") ?: id,
                severity = severity,
                message = message,
                check = check,
                scope = scope,
                examples = RuleExamples(strings(node["examples"]?.get("flag")), strings(node["examples"]?.get("pass"))),
                sentence = node.text("sentence").orEmpty(),
                file = file,
            )
        // Proof runs only on a rule that otherwise loaded.
        val failed = if (prove) RuleProof.problems(rule) else emptyList()
        return if (failed.isEmpty()) RuleRead.Ready(rule) else broken(file, id, *failed.toTypedArray())
    }

    /**
     * A severity the linter or ast-grep can grade is graded, and off is kept as off; anything else is
     * an authoring mistake to be named.
     */
    private fun severity(
        node: JsonNode,
        problems: MutableList<String>,
    ): String? {
        // A missing or non-string severity grades as concern. Matching ignores case: `Warning`
        // gives concern, `ERROR` gives blocker.
        val said = node.text("severity") ?: return "concern"
        val lowered = said.lowercase()
        if (lowered == "off" || lowered in LintRule.SEVERITIES) return lowered
        return astGrepSeverity[lowered] ?: run {
            problems += "its severity must be blocker, concern, question, nit or off"
            null
        }
    }

    private fun check(node: JsonNode): LintCheck {
        val explicit = node.text("check")?.lowercase()
        val kind =
            when {
                explicit != null -> explicit
                node.has("rule") -> "code"
                node.has("regex") -> "text"
                else -> null
            }
        return when (kind) {
            "code" -> {
                val said = node.text("language") ?: throw RuleProblem("a code check needs a `language`")
                val language = CodeCheck.grammar(said) ?: throw RuleProblem("`$said` is not a language this linter reads")
                val rule = node["rule"] ?: throw RuleProblem("a code check needs a `rule`")
                CodeCheck(language, AstGrepRules.constrain(language, AstGrepRules.compile(language, rule), node["constraints"]))
            }
            "text" -> {
                val pattern = node.text("regex") ?: throw RuleProblem("a text check needs a `regex`")
                // Any failure to compile the author's pattern becomes a named problem.
                val regex =
                    try {
                        Regex(pattern)
                    } catch (e: Throwable) {
                        throw RuleProblem("its regex is not a valid regular expression")
                    }
                TextCheck(regex)
            }
            null -> throw RuleProblem("it needs a `rule` (a code check) or a `regex` (a text check)")
            else -> throw RuleProblem("its check must be `code` or `text`")
        }
    }

    private fun scope(node: JsonNode): RuleScope {
        var include: List<String> = emptyList()
        var exclude: List<String> = emptyList()
        val files = node["files"]
        // A list gives include paths only; a mapping gives `include` and `exclude`.
        if (files == null || files.isNull) {
            // no `files`: nothing included or excluded
        } else if (files.isArray) {
            include = strings(files)
        } else if (files.isObject) {
            include = strings(files["include"])
            exclude = strings(files["exclude"])
        } else {
            throw RuleProblem("`files` must be a list of paths, or `include` and `exclude` lists")
        }
        val tests =
            node["tests"]?.let {
                // Only a real boolean counts; the string "true" is a problem. A missing or null
                // `tests` stays null.
                if (it.isNull) null else if (it.isBoolean) it.booleanValue() else throw RuleProblem("`tests` must be true, false or left out")
            }
        // `ignores` adds to the excluded paths.
        return RuleScope(include, exclude + strings(node["ignores"]), tests)
    }

    /**
     * Non-string values and blank strings read as absent, so `message: 5` counts as no message.
     */
    private fun JsonNode.text(key: String): String? = get(key)?.takeIf { it.isString }?.asString()?.trim()?.takeIf { it.isNotEmpty() }

    private fun strings(node: JsonNode?): List<String> {
        if (node == null || node.isNull) return emptyList()
        // In a list, non-strings and blank entries are dropped; a lone string becomes a one-item
        // list, anything else an empty one.
        if (node.isArray) return node.values().mapNotNull { it.takeIf { v -> v.isString }?.asString()?.takeIf { s -> s.isNotBlank() } }
        return if (node.isString) listOf(node.asString()) else emptyList()
    }

    private fun broken(
        file: String,
        id: String?,
        vararg problems: String,
    ): RuleRead = RuleRead.Broken(BrokenRule(file = file, id = id, problems = problems.toList()))
}
