package com.altatix.linter

import com.altatix.linter.rule.LoadedRules
import com.altatix.linter.rule.RuleFiles
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import com.altatix.staticanalysis.StaticAnalyzer

import java.util.TreeSet

// The linter, as a review source: read the rules of the reviewed repository
// and report their violations, like any other analyzer.
class LinterAnalyzer(
    // How the repository's rules are loaded — by default, from under the
    // worktree itself.
    private val load: (AnalysisInput) -> LoadedRules = RuleFiles::at,
) : StaticAnalyzer {

    override val id: String get() = ID
    override val name: String get() = NAME

    // A change to a rule file changes what was reported even when no reviewed
    // file does, so the rules are part of the stamp.
    override fun stamp(input: AnalysisInput): String = load(input).stamp

    override fun analyze(input: AnalysisInput, cancelled: () -> Boolean) =
        run(input, cancelled).findings

    // Report only violations inside the change: this reviews what the PR edits.
    fun run(input: AnalysisInput, cancelled: () -> Boolean): AnalyzerResult {
        val rules = load(input)
        // Returns before any broken-file notes are built.
        if (rules.isEmpty) return AnalyzerResult(emptyList())

        val notes = rules.broken.map { unread ->
            "Rule file ${unread.file} is not run: ${unread.problems.joinToString("; ")}."
        }.toMutableList()

        // One Linter serves every file of the change.
        val linter = Linter(rules.rules)
        // When one rule yields several findings that map to the same added line, only the first is
        // kept.
        val findings = buildList {
            for (file in input.files) {
                // Cancellation is checked between files only, and findings from files already
                // linted are kept.
                if (cancelled()) break
                // A file with no added lines can yield no reported finding, so it is never linted.
                if (file.added.isEmpty() || file.lines.isEmpty()) continue

                // Lint the file whole: a rule's answer can depend on lines the
                // change did not touch.
                val added = TreeSet(file.added)
                val result = linter.lint(file.path, file.lines.joinToString("\n"))
                // Notes from every linted file join the rule-file notes.
                notes += result.notes
                for (finding in result.findings) {
                    // The line the violation is reported at is the first added
                    // line inside its range; with none, the change did not touch it.
                    val reported = added.ceiling(finding.line) ?: continue
                    // With added lines {4, 9}, a finding spanning 5–8 gets 9 from ceiling, past
                    // its end, so it is dropped. One spanning 3–5 is reported at 4.
                    if (reported > finding.endLine) continue
                    add(AnalyzerFinding(
                        analyzerId = ID,
                        rule = finding.rule.id,
                        title = finding.rule.title,
                        file = finding.path,
                        line = reported,
                        message = finding.message,
                        severity = finding.rule.severity,
                    ))
                }
            }
        }.distinctBy { Triple(it.rule, it.file, it.line) }

        return AnalyzerResult(findings, notes)
    }

    companion object {
        const val ID = "linter"
        const val NAME = "This repository's rules"
    }
}
