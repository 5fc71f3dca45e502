package com.altatix.codewriter

/** A file of the open folder as read, with the version a later save or delete is checked against. */
data class CodeFile(
    val path: String,
    val text: String,
    val version: String,
)
