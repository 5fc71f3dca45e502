package com.altatix.astgrep

/**
 * How closely a pattern must match: [CST] every node of both sides; [SMART] every node of the pattern,
 * the target's unnamed nodes may be skipped; [AST] unnamed nodes skipped on both sides; [RELAXED] as
 * AST, and comments skipped too; [SIGNATURE] as RELAXED, and the text of leaves not compared.
 */
enum class Strictness { CST, SMART, AST, RELAXED, SIGNATURE }
