/*
 * Holds one lint rule: its identity, severity, message and check, with scope, examples, sentence
 * and file given empty defaults.
 */
package com.altatix.linter

import com.altatix.linter.check.LintCheck

data class LintRule(
    val id: String,
    val title: String,
    val severity: String,
    val message: String,
    val check: LintCheck,
    val scope: RuleScope = RuleScope(),
    val examples: RuleExamples = RuleExamples(),
    val sentence: String = "",
    val file: String = "",
) {
    /**
     * A path qualifies only when both the scope and the check accept it; FolderScan filters files
     * through this.
     */
    fun appliesTo(path: String): Boolean = this.scope.appliesTo(path) && this.check.appliesTo(path)

    companion object {
        val SEVERITIES = listOf("blocker", "concern", "question", "nit")
    }
}
