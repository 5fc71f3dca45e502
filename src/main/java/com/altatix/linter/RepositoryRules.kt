package com.altatix.linter

import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.linter.rule.LoadedRules
import com.altatix.linter.rule.RuleFiles
import com.altatix.linter.rule.RuleYaml
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** The [LintRuleStore] that writes rule files into a repository through a [CodeWriter]. */
class RepositoryRules(private val writer: CodeWriter) : LintRuleStore {

  /**
   * Reading runs on the IO dispatcher and is interrupted if the coroutine is cancelled.
   */
  override suspend fun load(root: Path): LoadedRules = runInterruptible(Dispatchers.IO) { RuleFiles.fromDisk(root) }

  override suspend fun save(root: Path, rule: LintRule): String = saveFile(root, rule.id, RuleYaml.text(rule))

  override suspend fun saveFile(root: Path, id: String, text: String): String {
    // The rule keeps the path it already lives at; only a rule being created takes the standard one.
    val loaded = load(root)
    // A broken file with this id is reused too, so saving a fixed rule rewrites that file instead
    // of adding a second one at the standard path.
    val path =
      loaded.rules.firstOrNull { it.id == id }?.file
        ?: loaded.broken.firstOrNull { it.id == id }?.file
        ?: RuleYaml.path(id)
    val exists = runInterruptible(Dispatchers.IO) { Files.isRegularFile(root.resolve(path)) }
    if (!exists) {
      writer.create(path, text, Author.USER)
      return path
    }
    // Save against the file's current version.
    val version = writer.read(path).version
    writer.save(path, text, version, Author.USER)
    return path
  }

  override suspend fun delete(root: Path, id: String): Boolean {
    // Only a rule found on disk is removed; there is no fallback path here.
    val loaded = load(root)
    // Returns false when the id is in neither the parsed nor the broken rules.
    val path = loaded.rules.firstOrNull { it.id == id }?.file ?: loaded.broken.firstOrNull { it.id == id }?.file ?: return false
    writer.delete(path, writer.read(path).version, Author.USER)
    return true
  }
}
