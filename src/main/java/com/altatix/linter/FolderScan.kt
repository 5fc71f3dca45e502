package com.altatix.linter

import com.altatix.linter.check.LintCheckFailed
import com.altatix.linter.check.LintSource

import java.nio.file.Files
import java.nio.file.Path

/**
 * Counts one rule's matches across the given files of a folder and surfaces the matched
 * lines. Every number is measured against the files themselves.
 */
object FolderScan {
    // Above this share of matched lines the construct is everywhere, not one construct.
    const val TOO_BROAD = 0.05

    // How much code before the share means anything: under this many scanned lines one
    // surviving match would otherwise read as a large share.
    private const val ENOUGH_LINES = 200

    // Caps keeping the scan sane on pathological trees; nobody reviews more than this on a screen.
    private const val MAX_FILES = 800

    private const val MAX_SHOWN = 40

    // Files larger than this are skipped; reading them outright is the scan's whole cost.
    private const val MAX_FILE_BYTES = 400_000L

    fun scan(root: Path, files: List<String>, rule: LintRule): ScanResult {
        val shown = mutableListOf<ScanMatch>()
        var total = 0
        var scanned = 0
        var lines = 0
        // The filter runs before take, so MAX_FILES counts only files the rule applies to.
        for (path in files.asSequence().filter { rule.appliesTo(it) }.take(MAX_FILES)) {
            val file = root.resolve(path)
            // Unreadable, missing or oversized files are skipped.
            val text = runCatching {
                if (Files.isRegularFile(file) && Files.size(file) <= MAX_FILE_BYTES) Files.readString(file) else null
            }.getOrNull() ?: continue
            val source = LintSource(path, text)
            scanned++
            lines += source.lines.size
            val hits = try {
                rule.check.find(source)
            } catch (e: LintCheckFailed) {
                // A failing check ends the scan at once; counts so far are kept and its message
                // becomes the only note.
                return ScanResult(shown, total, scanned, lines, listOf(e.message ?: ""))
            }
            // total counts every hit, including those past MAX_SHOWN.
            total += hits.size
            for (hit in hits) {
                if (shown.size < MAX_SHOWN) {
                    // hit.line is 1-based; a line outside the file shows as empty text.
                    shown += ScanMatch(path, hit.line, source.lines.getOrNull(hit.line - 1)?.trim() ?: "")
                }
            }
        }
        // With 200 lines, more than 10 matches is too broad; below 200 lines nothing is.
        val broad = lines >= ENOUGH_LINES && total > lines * TOO_BROAD
        return ScanResult(
            shown,
            total,
            scanned,
            lines,
            if (broad) {
                listOf("it matches $total of $lines lines in the folder: too broad to be about one construct")
            } else {
                emptyList()
            },
        )
    }
}
