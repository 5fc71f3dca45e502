package com.altatix.linter

import com.altatix.linter.check.LintCheckFailed
import com.altatix.linter.check.TextCheck

/**
 * Why a rule cannot be trusted to do what it says, or nothing at all when it can.
 *
 * The rule is checked for its id, title, message and severity, and run against its own examples.
 */
object RuleProof {

  /**
   * One to 80 characters, the first a letter or digit.
   */
  private val ID = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,79}$")

  fun problems(rule: LintRule): List<String> = buildList {
    if (!ID.matches(rule.id)) add("its id must be letters, digits, '-', '_' or '.', at most 80")
    if (rule.title.isBlank()) add("it has no title")
    if (rule.message.isBlank()) add("it has no message")
    if (rule.severity !in LintRule.SEVERITIES) add("its severity must be blocker, concern, question or nit")
    try {
      val check = rule.check
      if (check is TextCheck && check.matches("")) add("its pattern matches an empty line")
      // Each flag example needs at least one finding; each pass example must have none.
      rule.examples.flag.filter { check.findInExample(it).isEmpty() }.forEach { add("it does not flag: ${it.trim()}") }
      rule.examples.pass.filter { check.findInExample(it).isNotEmpty() }.forEach { add("it flags what it must leave alone: ${it.trim()}") }
    } catch (e: LintCheckFailed) {
      add(e.message.orEmpty())
    }
  }
}
