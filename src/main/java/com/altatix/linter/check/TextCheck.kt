/*
 * Runs a regex over each line on its own, so a match never spans lines, and reports every matching
 * line once; each line gets its own step budget, and an exhausted budget surfaces as a
 * LintCheckFailed naming the line.
 */
package com.altatix.linter.check

/** A regex run line by line. */
class TextCheck(val regex: Regex) : LintCheck {
    override val kind: String get() = KIND

    override fun appliesTo(path: String) = true

    override fun find(source: LintSource): List<LintHit> =
        hits(source.lines) { line -> "its pattern takes too long on ${source.path} line $line" }

    override fun findInExample(text: String): List<LintHit> =
        hits(text.lines()) { "its pattern takes too long on an example" }

    /** Runs the regex against one line under a step budget. */
    fun matches(line: String, failure: () -> String = { "its pattern takes too long" }): Boolean =
        try {
            // A fresh BudgetedText per call resets the budget for each line.
            regex.containsMatchIn(BudgetedText(line))
        } catch (e: BudgetedText.BudgetExceeded) {
            throw LintCheckFailed(failure())
        }

    private fun hits(lines: List<String>, failure: (Int) -> String): List<LintHit> =
        lines.mapIndexedNotNull { index, line ->
            if (matches(line) { failure(index + 1) }) LintHit(index + 1) else null
        }

    companion object {
        const val KIND = "text"
    }
}
