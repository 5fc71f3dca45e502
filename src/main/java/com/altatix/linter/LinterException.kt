package com.altatix.linter

// A failure that carries a status, for the caller to report.
class LinterException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
