/*
 * Declares suspending operations that load, save, write raw text for, and delete rules under a
 * root path.
 */
package com.altatix.linter

import com.altatix.linter.rule.LoadedRules

import java.nio.file.Path

interface LintRuleStore {
    suspend fun load(root: Path): LoadedRules

    suspend fun save(root: Path, rule: LintRule): String?

    suspend fun saveFile(root: Path, id: String, text: String): String?

    suspend fun delete(root: Path, id: String): Boolean
}
