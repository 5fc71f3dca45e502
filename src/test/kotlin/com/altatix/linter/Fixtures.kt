package com.altatix.linter

import com.altatix.codewriter.CodeWriter
import com.altatix.linter.rule.RuleRead
import com.altatix.linter.rule.RuleReader
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText

/** Folders on disk with rules in them, and the module joined over them as the app joins it. */
object Fixtures {
    /** A rule file or snippet: trimmed, with `%` standing for `$`, which Kotlin strings would read. */
    fun yaml(text: String): String = text.trimIndent().replace('%', '$')

    fun write(root: Path, vararg files: Pair<String, String>) {
        for ((path, text) in files) {
            val file = root.resolve(path)
            Files.createDirectories(file.parent)
            file.writeText(text)
        }
    }

    fun files(root: Path): List<String> = Files.walk(root).use { all ->
        all.filter(Files::isRegularFile).map { root.relativize(it).toString().replace('\\', '/') }
            .filter { !it.startsWith(".git/") }.sorted().toList()
    }

    fun manager(root: Path, read: (Path) -> String? = LinterManager::text) =
        LinterManager({ root }, { files(root) }, RepositoryRules(CodeWriter(root)), read = read)

    fun rule(text: String): LintRule = RuleReader.read("rule.yaml", yaml(text), prove = false).let { (it as? RuleRead.Ready)?.rule ?: error(it) }

    /** The lines [rule] flags in [text]. */
    fun lines(rule: String, path: String, text: String): List<Int> =
        Linter(listOf(rule(rule))).lint(path, yaml(text)).findings.map { it.line }
}
