package com.altatix.linter.check

/** A check that stops being evaluated names why. */
class LintCheckFailed(reason: String) : RuntimeException(reason)
