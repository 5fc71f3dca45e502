package com.altatix.linter.scan

import com.altatix.client.linter.LintScan
import com.altatix.client.linter.LintScanFinding
import com.altatix.client.linter.LintScanProgress
import com.altatix.linter.LintResult
import com.altatix.linter.LinterManager
import java.util.TreeMap

/**
 * What a scan found so far, each file's result kept under its index so that the result reads in file
 * order however the files finished. Not safe for concurrent use: its callers add under a lock.
 */
class ScanTally {
    private val results = TreeMap<Int, LintResult>()
    private var found = 0

    fun add(index: Int, path: String, found: LintResult) {
        results[index] = found
        this.found += found.findings.size
    }

    /** [progress] with the counts so far. */
    fun progress(progress: LintScanProgress): LintScanProgress =
        progress.copy(scanned = results.size, found = found)

    fun result(): LintScan = LintScan(
        findings = results.values.asSequence().flatMap { it.findings }.take(LinterManager.MAX_SHOWN).map {
            LintScanFinding(it.rule.id, it.rule.severity, it.path, it.line, it.message)
        }.toList(),
        total = found,
        files = results.size,
        notes = results.values.flatMap { it.notes }.distinct(),
    )
}
