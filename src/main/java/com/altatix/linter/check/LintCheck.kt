package com.altatix.linter.check

/**
 * What a rule checks and how the check reports findings.
 *
 * [appliesTo] works from the path alone, without parsing.
 */
sealed interface LintCheck {
    val kind: String
    fun appliesTo(path: String): Boolean
    /**
     * Both find methods throw LintCheckFailed when a check cannot be evaluated.
     */
    fun find(source: LintSource): List<LintHit>
    fun findInExample(text: String): List<LintHit>
}
