package com.altatix.linter

/**
 * Example lines a rule carries: the lines it must flag, and the lines it must leave alone.
 */
data class RuleExamples(
  val flag: List<String> = emptyList(),
  val pass: List<String> = emptyList(),
)
