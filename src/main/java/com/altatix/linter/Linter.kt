package com.altatix.linter

import com.altatix.linter.check.LintCheckFailed
import com.altatix.linter.check.LintHit
import com.altatix.linter.check.LintSource

// The linter's engine: give it rules, give it a file, get back the violations.
//
// It knows nothing about where the rules came from. Construct one Linter per
// rule set and reuse it across files.
class Linter(val rules: List<LintRule>) {

    // Check one file. Only the rules whose `paths` match it run; a rule whose
    // check cannot run records a note instead of aborting the rest.
    fun lint(path: String, text: String): LintResult {
        // Only rules whose paths match run here, so a file no rule covers costs nothing more.
        val applying = rules.filter { it.appliesTo(path) }
        if (applying.isEmpty()) return LintResult(emptyList())

        val source = LintSource(path, text)
        val notes = mutableListOf<String>()
        val findings = applying.flatMap { rule ->
            try {
                // A check failing with any exception other than LintCheckFailed is not caught and
                // ends the whole call.
                rule.check.find(source).map { hit -> rule.finding(path, hit) }
            } catch (e: LintCheckFailed) {
                notes += "Rule ${rule.id} could not check $path: ${e.message}."
                emptyList()
            }
        }.sortedWith(compareBy({ it.line }, { it.rule.id }))

        return LintResult(findings, notes)
    }

    // A violation of `rule` in `path` at the range the check flagged, with the
    // rule's message filled in from what the check captured.
    private fun LintRule.finding(path: String, hit: LintHit): LintFinding =
        LintFinding(this, path, hit.line, hit.endLine, message(message, hit.captures))

    private companion object {
        // A reference to a capture: $NAME or $$$NAME. A reference to no capture
        // is left as it was found.
        val CAPTURE = Regex("""\$(?:\$\$)?([A-Z_][A-Z0-9_]*)""")
        // Any run of whitespace, newlines included: "foo(\n    x)" becomes "foo( x)".
        val SPACE = Regex("""\s+""")

        // The rule's message, or that message with each $NAME read from
        // `captures`, its whitespace collapsed and trimmed. A capture can span
        // lines, and a violation is one sentence — so it is that here too.
        fun message(message: String, captures: Map<String, String>): String {
            if (captures.isEmpty()) return message
            // Group 1 is the name in both forms, so $CALL and $$$CALL read the same capture.
            // "Avoid $CALL" with CALL = " a\n b " gives "Avoid a b".
            return CAPTURE.replace(message) { hit ->
                captures[hit.groupValues[1]]?.replace(SPACE, " ")?.trim() ?: hit.value
            }
        }
    }
}
