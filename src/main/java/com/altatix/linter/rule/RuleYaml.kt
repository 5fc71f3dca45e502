/*
 * Turns a rule whose check is a TextCheck back into rule-file YAML, filling an insertion-ordered
 * map with keys the reader accepts and leaving out empty optional parts.
 */
package com.altatix.linter.rule

import com.altatix.linter.LintRule
import com.altatix.linter.check.TextCheck
import tools.jackson.dataformat.yaml.YAMLMapper
import tools.jackson.dataformat.yaml.YAMLWriteFeature

/**
 * Writes a rule back out in the rule file format.
 *
 * Only a [com.altatix.linter.check.TextCheck] is written, its regex carried literally as `regex:`.
 */
object RuleYaml {
    /**
     * Output starts without a `---` marker and quotes values only where YAML needs it.
     */
    private val yaml: YAMLMapper =
        YAMLMapper
            .builder()
            .disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
            .enable(YAMLWriteFeature.MINIMIZE_QUOTES)
            .build()

    fun text(rule: LintRule): String {
        // Any other check kind makes this throw IllegalArgumentException.
        val check = rule.check as? TextCheck ?: throw IllegalArgumentException("Only a text rule is written from its parts")
        val map = linkedMapOf<String, Any>()
        map["id"] = rule.id
        map["title"] = rule.title
        map["severity"] = rule.severity
        map["message"] = rule.message
        if (rule.sentence.isNotBlank()) map["sentence"] = rule.sentence
        // An explicit `check: text` means reading the file back picks the text check directly.
        map["check"] = "text"
        map["regex"] = check.regex.pattern
        // Written in the include/exclude mapping form; paths the reader took from `ignores` come
        // back under `exclude`.
        if (rule.scope.include.isNotEmpty() || rule.scope.exclude.isNotEmpty()) {
            val files = linkedMapOf<String, Any>()
            if (rule.scope.include.isNotEmpty()) files["include"] = rule.scope.include
            if (rule.scope.exclude.isNotEmpty()) files["exclude"] = rule.scope.exclude
            map["files"] = files
        }
        // A null `tests` is left out, which the reader reads back as null.
        rule.scope.tests?.let { map["tests"] = it }
        // Once either list has entries both are written, so one may be empty.
        if (rule.examples.flag.isNotEmpty() || rule.examples.pass.isNotEmpty()) {
            map["examples"] =
                linkedMapOf(
                    "flag" to rule.examples.flag,
                    "pass" to rule.examples.pass,
                )
        }
        return yaml.writeValueAsString(map)
    }

    /** The path of the file the rule with this id is stored in. */
    fun path(id: String): String = ".wtfcode/lint/$id.yaml"
}
