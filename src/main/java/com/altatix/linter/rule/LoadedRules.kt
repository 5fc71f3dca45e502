/*
 * Bundles loaded lint rules with broken ones, switched-off names and a stamp string.
 */
package com.altatix.linter.rule

import com.altatix.linter.LintRule

data class LoadedRules(
    val rules: List<LintRule> = emptyList(),
    val broken: List<BrokenRule> = emptyList(),
    val off: List<String> = emptyList(),
    val stamp: String = "",
) {
    /**
     * Ignores off and stamp, so only working or broken rules count.
     */
    val isEmpty: Boolean get() = rules.isEmpty() && broken.isEmpty()

    companion object {
        val NONE = LoadedRules()
    }
}
