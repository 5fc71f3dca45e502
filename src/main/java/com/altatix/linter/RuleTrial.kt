/*
 * Runs a draft rule against its own examples, its proof and a project folder, and gathers
 * everything into one trial result. The rule text is unfenced first, and that same text is echoed
 * back in every result. A rule that is broken or switched off returns early with only its
 * problems. Otherwise each example is scored, the folder is scanned, problems from all sources are
 * merged, and each requested path is linted on its own. The trial counts as ready only when no
 * problem of any kind remains.
 */
package com.altatix.linter

import com.altatix.client.linter.LintExampleResult
import com.altatix.client.linter.LintFileResult
import com.altatix.client.linter.LintMatch
import com.altatix.client.linter.LintRuleTrial
import com.altatix.linter.check.CodeCheck
import com.altatix.linter.check.LintCheckFailed
import com.altatix.linter.rule.RuleRead
import com.altatix.linter.rule.RuleReader
import com.altatix.linter.rule.RuleYaml
import java.nio.charset.CharacterCodingException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Runs a draft rule in full: whether its own examples hold up, what its proof finds
 * and where it fires across a project.
 */
object RuleTrial {
    /**
     * Files above this many bytes are reported with a note and never read; the note's "400 KB"
     * wording must follow this value.
     */
    private const val MAX_FILE_BYTES = 400_000L

    fun run(root: Path, files: List<String>, yaml: String, paths: List<String> = emptyList()): LintRuleTrial {
        val source = unfenced(yaml)

        // A broken rule with no id is reported under "", and neither early return reaches the
        // examples, the proof or the scan.
        val rule = when (val read = RuleReader.read(RuleYaml.path("draft"), source, false)) {
            is RuleRead.Broken -> return LintRuleTrial(
                id = read.broken.id ?: "",
                yaml = source,
                problems = read.broken.problems,
            )
            is RuleRead.Off -> return LintRuleTrial(
                id = read.id,
                yaml = source,
                problems = listOf("it is switched off (severity: off), so it would never run"),
            )
            is RuleRead.Ready -> read.rule
        }

        // Flag examples come first, then pass examples, each group in the rule's own order.
        val showcase = rule.examples.flag.map { example(rule, it, flag = true) } +
            rule.examples.pass.map { example(rule, it, flag = false) }

        val scan = FolderScan.scan(root, files, rule)
        // A rule missing either kind of example is never ready, and distinct drops repeats while
        // keeping the first order.
        val problems = buildList {
            if (rule.examples.flag.isEmpty()) add("it has no example it must flag")
            if (rule.examples.pass.isEmpty()) add("it has no example it must leave alone")
            addAll(RuleProof.problems(rule))
            addAll(scan.problems)
        }.distinct()

        // Each requested path is tried once, because duplicates are removed before trying.
        return LintRuleTrial(
            id = rule.id,
            title = rule.title,
            severity = rule.severity,
            check = rule.check.kind,
            language = (rule.check as? CodeCheck)?.language,
            message = rule.message,
            sentence = rule.sentence,
            yaml = source,
            examples = showcase,
            matches = scan.matches.map { LintMatch(it.path, it.line, it.text) },
            total = scan.total,
            files = scan.files,
            lines = scan.lines,
            tried = paths.distinct().map { tryFile(root, rule, it) },
            problems = problems,
            ready = problems.isEmpty(),
        )
    }

    /** The rule may come wrapped in a code fence; the fence is not part of the rule. */
    fun unfenced(yaml: String): String {
        val trimmed = yaml.trim()
        // For example, "```yaml\nid: x\n```" drops the opening fence line with its tag and the
        // closing fence, giving "id: x\n"; without a closing fence the whole body is kept.
        if (!trimmed.startsWith("```")) return "$trimmed\n"
        val body = trimmed.lines().drop(1)
        val kept = if (body.lastOrNull()?.trim() == "```") body.dropLast(1) else body
        return kept.joinToString("\n") + "\n"
    }

    /**
     * An example is ok when whether it matched equals what it expects, and a failed check counts
     * as not ok for both kinds.
     */
    private fun example(rule: LintRule, code: String, flag: Boolean): LintExampleResult {
        val matched = try {
            rule.check.findInExample(code).isNotEmpty()
        } catch (_: LintCheckFailed) {
            return LintExampleResult(code, flag, ok = false)
        }
        return LintExampleResult(code, flag, ok = matched == flag)
    }

    /** One file, linted for real with the rule under construction. */
    private fun tryFile(root: Path, rule: LintRule, path: String): LintFileResult {
        // Empty, absolute and escaping paths such as "../x" are refused, and that note keeps the
        // caller's raw path rather than the cleaned one.
        val clean = path.trim().removePrefix("./")
        val file = root.resolve(clean).normalize()
        if (
            clean.isEmpty() ||
            Path.of(clean).isAbsolute ||
            !file.startsWith(root.normalize())
        ) {
            return LintFileResult(path, note = "it is not a file of the open folder")
        }
        // Existence is checked before size because Files.size needs an existing file.
        if (!Files.isRegularFile(file)) return LintFileResult(clean, note = "there is no such file")
        if (Files.size(file) > MAX_FILE_BYTES) {
            return LintFileResult(
                clean,
                note = "it is larger than 400 KB, which the linter does not read",
            )
        }

        // A file the rule would never be shown — test code for a production rule, a language
        // it is not about — cannot carry its findings here either.
        if (!rule.appliesTo(clean)) {
            return LintFileResult(
                clean,
                note = "the rule does not read this file: its files, tests or language leave it out",
            )
        }

        // Files.readString decodes as UTF-8, so other encodings end here as a note.
        val text = try {
            Files.readString(file)
        } catch (_: CharacterCodingException) {
            return LintFileResult(clean, note = "it could not be read as UTF-8 text")
        }
        // The linter holds only this rule, so every finding comes from it.
        val result = Linter(listOf(rule)).lint(clean, text)
        // Findings are quoted by 1-based line, and a line outside the text gives an empty quote.
        val lines = text.lines()

        // The first note the linter gave, if any.
        return LintFileResult(
            clean,
            result.findings.map { LintMatch(clean, it.line, lines.getOrNull(it.line - 1)?.trim().orEmpty()) },
            result.notes.firstOrNull(),
        )
    }
}
