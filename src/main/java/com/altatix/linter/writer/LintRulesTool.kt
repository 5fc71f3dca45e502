/*
 * Lists the open folder's rules for the agent as plain text from one call to linter.rules(). It
 * writes one line for each working rule, then one for each rule file that is not run with its
 * problems, then one for each switched-off entry, in that order.
 */
package com.altatix.linter.writer

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolResult
import com.altatix.linter.LinterManager

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

import tools.jackson.databind.JsonNode

/** Tells the agent what rules the open folder already has: id, what each checks, the rule files that are not run with why, and those switched off. */
class LintRulesTool(private val linter: LinterManager) : AiTool {
    override val name = NAME
    override val title = "Reading the folder's rules"
    override val description =
        "The open folder's saved lint rules: id, title, check and language, and each one's file (read it with " +
            "read_file to change it). Also the rule files that are not run, with why. Use it before writing a rule, " +
            "so a new one does not repeat one."
    /**
     * An empty object schema: the tool takes no arguments, so call never reads args.
     */
    override val parameters = JsonObjectSchema.builder().build()
    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val rules = linter.rules()
        val body =
            buildString {
                // This line appears only when both rules and broken are empty; switched-off
                // entries alone still get it, followed by their own lines.
                if (rules.rules.isEmpty() && rules.broken.isEmpty()) append("The folder has no rules yet.").appendLine()
                for (rule in rules.rules) {
                    // With language kotlin the bracket reads "(check, kotlin, severity)"; with no
                    // language it reads "(check, severity)".
                    val bracket = rule.language?.let { ", $it" }.orEmpty()
                    appendLine("- ${rule.id} (${rule.check}$bracket, ${rule.severity}): ${rule.title} — ${rule.file}")
                }
                for (broken in rules.broken) {
                    // All of a broken file's problems share its one line, joined by "; ".
                    appendLine("- not run: ${broken.file}: ${broken.problems.joinToString("; ")}")
                }
                for (off in rules.off) {
                    appendLine("- switched off: $off")
                }
            }
        // The count covers only rules.rules: broken files and switched-off entries are left out of
        // the number.
        return ToolResult(body, "${rules.rules.size} rules")
    }

    companion object {
        /**
         * The agent's prompt names this tool as `lint_rules` in its first step, so the two must
         * stay the same.
         */
        const val NAME = "lint_rules"
    }
}
