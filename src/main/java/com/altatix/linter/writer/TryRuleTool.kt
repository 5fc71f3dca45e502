/*
 * Exposes a chat-agent tool that passes a draft rule's YAML and any file paths to
 * LinterManager.trial, then turns the returned LintRuleTrial into text for the model. call checks
 * and cleans the arguments, runs the trial once, and returns that text with a short summary and a
 * next-step hint, both chosen by trial.ready. said writes the text in a fixed order: header,
 * examples, folder matches, named files, then either a ready line or the problem list.
 */
package com.altatix.linter.writer

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.client.linter.LintRuleTrial
import com.altatix.linter.LinterManager
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Test the draft rule file. Says whether it loads, whether the examples agree with
 * the rule and where it matches in the open folder, and saves nothing.
 */
class TryRuleTool(
    private val linter: LinterManager,
) : AiTool {
    override val name: String = NAME
    override val title: String = "Running the rule"
    override val description: String =
        "Run a draft rule file: whether it reads, each example's result, where it matches in the open folder now, and every match in the files you name. Nothing is saved. Run it after every change to the rule, until it is ready and its matches are the construct the person meant."
    override val parameters: JsonObjectSchema =
        JsonObjectSchema
            .builder()
            .addStringProperty("yaml", "The whole rule file.")
            .addProperty(
                "paths",
                JsonArraySchema
                    .builder()
                    .description(
                        "Files of the open folder to run it on whole, every match shown: one it should flag, one it should not.",
                    ).items(JsonStringSchema.builder().build())
                    .build(),
            ).required("yaml")
            .build()

    override suspend fun call(
        args: JsonNode,
        context: ToolContext,
    ): ToolResult {
        // A missing, non-string or blank yaml all end in the same ToolFailure, because orEmpty
        // turns the first two cases into an empty string that isBlank rejects.
        val yaml = args.get("yaml")?.takeIf { it.isString }?.asString().orEmpty()
        if (yaml.isBlank()) throw ToolFailure("Give the whole rule file as `yaml`.")
        // paths is optional: a missing or non-array value gives an empty list, and non-string or
        // blank entries are dropped instead of failing the call.
        val paths =
            args
                .get("paths")
                ?.takeIf { it.isArray }
                ?.values()
                ?.mapNotNull { it.takeIf { value -> value.isString }?.asString()?.takeIf(String::isNotBlank) }
                .orEmpty()
        val trial = linter.trial(yaml, paths)
        return ToolResult(
            said(trial),
            summary = if (trial.ready) "ready: ${trial.total} matches in the folder" else "${trial.problems.size} problems",
            next =
                if (trial.ready) {
                    "check the matches are the construct the person meant and nothing else; then show it with show_lint_rule."
                } else {
                    "fix every problem listed and run try_rule again."
                },
        )
    }

    companion object {
        const val NAME = "try_rule"

        fun said(trial: LintRuleTrial): String =
            buildString {
                // An empty title is read as the rule not loading, so only the problems are written
                // and the early return skips every later section.
                if (trial.title.isEmpty()) {
                    appendLine("The rule does not read:")
                    for (problem in trial.problems) appendLine("- $problem")
                    return@buildString
                }
                // With a language of kotlin this becomes ", kotlin" inside the header's
                // parentheses; with null the header leaves it out.
                val language = trial.language?.let { ", $it" }.orEmpty()
                appendLine("Rule ${trial.id} (${trial.check}$language, ${trial.severity}): ${trial.title}")
                if (trial.examples.isNotEmpty()) {
                    appendLine("Examples:")
                    for (example in trial.examples) {
                        val expected = if (example.flag) "must flag" else "must leave alone"
                        // WRONG marks an example whose outcome disagrees with its flag, whether it
                        // was meant to be flagged or left alone.
                        val result = if (example.ok) "ok" else "WRONG"
                        appendLine("  $result ($expected): ${example.code.trim()}")
                    }
                }
                appendLine("In the folder: ${trial.total} matches in the ${trial.files} files it reads (${trial.lines} lines).")
                for (match in trial.matches) appendLine("  ${match.path}:${match.line}  ${match.text}")
                // matches can be shorter than total; for example, a total of 40 with 20 listed
                // prints a hint to name files in paths.
                if (trial.total > trial.matches.size) {
                    appendLine("  These are the first ${trial.matches.size} of ${trial.total}; name files in `paths` to see every match in them.")
                }
                // tried covers the files named in paths; when a file has a note, the note takes
                // the place of its match count.
                for (file in trial.tried) {
                    appendLine("In ${file.path}: ${file.note ?: "${file.matches.size} matches"}")
                    for (match in file.matches) appendLine("  line ${match.line}: ${match.text}")
                }
                // The closing line depends only on whether problems is empty.
                if (trial.problems.isEmpty()) {
                    appendLine("Ready: it reads, its examples hold and it is narrow enough to save.")
                } else {
                    appendLine("Problems:")
                    for (problem in trial.problems) appendLine("- $problem")
                }
            }
    }
}
