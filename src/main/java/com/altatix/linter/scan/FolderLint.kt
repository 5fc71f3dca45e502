package com.altatix.linter.scan

import com.altatix.linter.LintResult
import com.altatix.linter.LintRule
import com.altatix.linter.Linter
import com.altatix.sourceparser.ParseLimit
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * One pass of the rules over the files of a folder. Files are linted several at once, so [run]'s
 * callback may be called concurrently; the pass can be cancelled between files.
 */
class FolderLint(
    private val root: Path,
    private val rules: List<LintRule>,
    paths: List<String>,
    private val read: (Path) -> String?,
) {
    /** The files to lint: those of the target that some rule reads. */
    val paths: List<String> = paths.filter { path -> rules.any { it.appliesTo(path) } }

    fun tally(): ScanTally = ScanTally()

    /** Lints every file and hands each one's result on with its index in [paths]; a file that cannot be read is skipped. */
    suspend fun run(found: suspend (index: Int, path: String, found: LintResult) -> Unit) {
        val linter = Linter(rules)
        val next = AtomicInteger()
        coroutineScope {
            repeat(minOf(ParseLimit.parallelism, paths.size)) {
                launch(ParseLimit.dispatcher) {
                    while (true) {
                        // Between files the pass may be cancelled, and gives other work on the parsers' threads its turn.
                        yield()
                        val index = next.getAndIncrement()
                        if (index >= paths.size) break
                        val path = paths[index]
                        val text = read(root.resolve(path)) ?: continue
                        found(index, path, linter.lint(path, text))
                    }
                }
            }
        }
    }
}
