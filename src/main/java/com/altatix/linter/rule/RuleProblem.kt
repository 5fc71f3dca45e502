package com.altatix.linter.rule

/**
 * A problem with a rule file, with [reason] as its message.
 */
class RuleProblem(
    reason: String,
) : RuntimeException(reason)
