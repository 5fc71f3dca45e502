package com.altatix.linter

import com.altatix.staticanalysis.TestFiles

data class RuleScope(
    val include: List<String> = emptyList(),
    val exclude: List<String> = emptyList(),
    val tests: Boolean? = null,
) {
    private val included = include.map(::PathGlob)
    private val excluded = exclude.map(::PathGlob)

    /** Whether a file the rule would otherwise read may be read at all. */
    fun appliesTo(path: String): Boolean {
        // An empty include list admits every path, and an exclude match always wins over an
        // include match.
        if (included.isNotEmpty() && included.none { it.matches(path) }) return false
        if (excluded.any { it.matches(path) }) return false
        // A null tests flag admits test and non-test files alike.
        return tests == null || tests == TestFiles.isTest(path)
    }
}
