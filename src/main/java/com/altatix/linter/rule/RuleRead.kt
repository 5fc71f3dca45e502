package com.altatix.linter.rule

import com.altatix.linter.LintRule

/**
 * The outcome of reading one linter-rule file.
 *
 *  - [Ready] is a rule that loaded.
 *  - [Off] is a checked-in disable of a rule, `severity: off`, rather than a rule of its own to run.
 *  - [Broken] is a rule file that could not be loaded, with the problems that were found in it.
 */
sealed interface RuleRead {
    data class Ready(
        val rule: LintRule,
    ) : RuleRead

    /**
     * Carries every problem found, and the id only when one could be read, so the file can still
     * be named.
     */
    data class Broken(
        val broken: BrokenRule,
    ) : RuleRead

    /** A checked-in disable of a rule, not a rule of its own to run. */
    data class Off(
        val id: String,
    ) : RuleRead
}
