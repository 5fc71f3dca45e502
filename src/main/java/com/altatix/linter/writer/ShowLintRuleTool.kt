/*
 * Exposes an agent tool that takes a rule file and optional paths from the model's arguments and
 * runs them through the linter manager's trial. When the trial reports ready, it returns a result
 * carrying a "lint_rule" widget built from that trial. When the trial is not ready, it throws a
 * ToolFailure that lists the trial's problems and points the model back to try_rule. The returned
 * finish text steers the model's closing reply.
 */
package com.altatix.linter.writer

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.Widgets
import com.altatix.client.response.WidgetResponse
import com.altatix.linter.LinterManager
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/**
 * Puts a finished rule on the person's screen, for them to read and Save.
 *
 * Presenting is not saving: the card shows the rule's file, the examples and
 * their matches from a trial run, and nothing here reaches the disk.
 */
class ShowLintRuleTool(private val linter: LinterManager) : AiTool {

    override val name = NAME
    override val title = "Showing the rule"
    override val description =
        "Show the person the finished rule as a card: its file, each example's result and where it " +
            "matches in the open folder, with a Save button. Only a rule try_rule said is ready. It is " +
            "saved only when the person presses Save."

    override val parameters: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty(
            "yaml",
            "The whole rule file, as last run.",
        )
        .addProperty(
            "paths",
            JsonArraySchema.builder()
                .description("Files the card also shows the rule run on.")
                .items(JsonStringSchema.builder().build())
                .build(),
        )
        .required("yaml")
        .build()

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // A missing or non-string `yaml` becomes empty, so it fails the blank check below, just as
        // whitespace-only text does.
        val yaml = args["yaml"]?.takeIf { it.isString }?.asString().orEmpty()
        if (yaml.isBlank()) throw ToolFailure("Give the whole rule file as `yaml`.")

        // A missing or non-array `paths` gives an empty list, and non-string or blank entries are
        // dropped, so ["a.kt", 3, " "] yields ["a.kt"].
        val paths = (args["paths"]?.takeIf { it.isArray }?.values().orEmpty())
            .mapNotNull { it.takeIf { n -> n.isString }?.asString()?.takeIf(String::isNotBlank) }

        // The trial runs before any card is built, so a card is returned only for a trial marked
        // ready; otherwise its problems are joined with "; " into the failure.
        val trial = linter.trial(yaml, paths)
        if (!trial.ready) {
            throw ToolFailure(
                "The rule is not ready: ${trial.problems.joinToString("; ")}.",
                "fix it and run try_rule until it is ready.",
            )
        }

        // The output is for the model, and the summary is a short form such as "<id>: 3 matches".
        // The whole trial is passed as the widget's data under "trial", and the widget's id comes
        // from the context.
        return ToolResult(
            output = "The person now sees the rule ${trial.id} as a card, with its examples and its " +
                "${trial.total} matches in the folder. Nothing is saved: it is saved when they press Save.",
            summary = "${trial.id}: ${trial.total} matches",
            widget = WidgetResponse(
                Widgets.id(context),
                "lint_rule",
                trial.title,
                mapOf("trial" to trial),
            ),
            finish = "say in one or two sentences what the rule catches and what its matches in the " +
                "folder show, then stop. Do not say it is saved.",
        )
    }

    companion object {
        const val NAME = "show_lint_rule"
    }
}
