package com.altatix.linter.rule

import com.altatix.git.GitRepository
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.ChangedFile
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.name

/**
 * Loads the rule files in `.wtfcode/lint/`.
 *
 * A read of the working tree takes them from disk. A read of a revision takes them from that revision instead. Rule
 * files that are part of the change under inspection win over the revision.
 */
object RuleFiles {
    const val DIR = ".wtfcode/lint"

    /**
     * The rule directory, under [repository] when one is given.
     */
    fun dir(repository: String = ""): String = if (repository.isEmpty()) DIR else "${repository.trimEnd('/')}/$DIR"

    /**
     * True when [path] names a `.yaml` or `.yml` file directly inside the rule directory, not in a subdirectory of it.
     */
    fun isRuleFile(
        path: String,
        repository: String = "",
    ): Boolean {
        val prefix = "${dir(repository)}/"
        if (!path.startsWith(prefix) || path.removePrefix(prefix).contains('/')) return false
        return path.endsWith(".yaml") || path.endsWith(".yml")
    }

    /** The rules on disk in the working tree at [root]. */
    fun fromDisk(
        root: Path,
        repository: String = "",
    ): LoadedRules = read(fromDiskTexts(root, repository))

    /**
     * The rules that apply to [input]: what the changed files bring with them, topped up by the rules the repository
     * already carries at the revision being inspected. A change to a rule file wins over that revision.
     */
    fun at(input: AnalysisInput): LoadedRules {
        val root = input.root ?: return LoadedRules.NONE
        // Rule files the change touches, keyed by path.
        val changed = input.files.filter { isRuleFile(it.path, input.repository) }.associateBy(ChangedFile::path)
        val revision = input.revision
        val committed =
            if (revision == null) {
                fromDiskTexts(root, input.repository)
            } else {
                // With no repository found, the rules on disk are used instead.
                GitRepository.find(root, input.repository)?.use { repo ->
                    val at = repo.resolve(revision)
                    when {
                        // A revision that does not resolve contributes no committed rules, leaving
                        // only the changed files.
                        at == null -> emptyMap()
                        at.isWorktree -> fromDiskTexts(root, input.repository)
                        else ->
                            repo
                                .paths(at)
                                .filter { isRuleFile(it, input.repository) }
                                .mapNotNull { path -> repo.text(at, path)?.let { text -> path to text } }
                                .toMap()
                    }
                } ?: fromDiskTexts(root, input.repository)
            }

        // The revision supplies its committed rules; the change adds or edits on top. Blank texts are dropped.
        val liveTexts = changed.mapValues { (_, file) -> file.lines.joinToString("\n") }
        // Map plus lets a changed file replace the committed text at the same path. A changed file
        // left blank therefore drops that rule rather than keeping the revision's copy.
        val texts = (committed + liveTexts).filterValues(String::isNotBlank)
        return read(texts)
    }

    /** The rule files in the rule directory on disk, keyed by their path under [dir]. */
    private fun fromDiskTexts(
        root: Path,
        repository: String,
    ): Map<String, String> {
        val dir = root.resolve(dir(repository))
        if (!Files.isDirectory(dir)) return emptyMap()
        return Files
            .list(dir)
            .use { files ->
                files
                    // Only regular files with a rule file's name and at most MAX_BYTES long are read.
                    .filter {
                        Files.isRegularFile(it) &&
                            isRuleFile("${dir(repository)}/${it.name}", repository) &&
                            Files.size(it) <= MAX_BYTES
                    }.toList()
                    .associate { path -> "${dir(repository)}/${path.name}" to Files.readString(path) }
            }
    }

    private const val MAX_BYTES = 256_000L

    fun read(texts: Map<String, String>): LoadedRules {
        val ready = mutableListOf<RuleRead.Ready>()
        val broken = mutableListOf<BrokenRule>()
        val off = mutableListOf<String>()
        val taken = mutableSetOf<String>()

        // Sorting by path makes id clashes resolve the same way each time: the file first in path
        // order keeps the id and later ones become broken.
        for ((path, text) in texts.toSortedMap()) {
            when (val read = RuleReader.read(path, text)) {
                is RuleRead.Ready ->
                    if (taken.add(read.rule.id)) {
                        ready.add(read)
                    } else {
                        broken += BrokenRule(path, read.rule.id, listOf("another rule file already has the id ${read.rule.id}"))
                    }
                is RuleRead.Broken -> {
                    // A broken rule still reserves its id.
                    read.broken.id?.let(taken::add)
                    broken += read.broken
                }
                is RuleRead.Off -> {
                    // A switched-off rule reserves its id too, so a later file reusing it is
                    // reported as broken.
                    taken.add(read.id)
                    off += read.id
                }
            }
        }

        val rules = ready.map(RuleRead.Ready::rule)
        return LoadedRules(rules, broken, off, stamp(texts))
    }

    /**
     * A SHA-256 over every rule path and text, in path order, as lowercase hex; empty when there are no texts.
     */
    private fun stamp(texts: Map<String, String>): String {
        if (texts.isEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-256")
        for ((path, text) in texts.toSortedMap()) {
            digest.update(path.toByteArray(Charsets.UTF_8))
            // The zero byte separates each field, so path "ab" with text "c" hashes differently
            // from path "a" with text "bc".
            digest.update(0)
            digest.update(text.toByteArray(Charsets.UTF_8))
            digest.update(0)
        }
        // 32 digest bytes give 64 hex characters. Negative bytes format as unsigned, e.g. -1 gives
        // "ff".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
