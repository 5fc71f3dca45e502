/*
 * Tests that LinterManager saves and deletes rule files under .wtfcode/lint, and that
 * LinterAnalyzer reviews a change against the rules at a git revision. The save and delete tests
 * act through the manager and then check the files on disk and the status codes of the refusals.
 * The review test commits two rules with JGit, deletes one of them from disk, and analyzes
 * ChangedFile lists. Findings must come only from added lines. Rule files in the change must
 * override the committed ones, and a rule file that cannot be read becomes a note.
 */
package com.altatix.linter

import com.altatix.codewriter.Author
import com.altatix.codewriter.CodeWriter
import com.altatix.linter.Fixtures.manager
import com.altatix.linter.Fixtures.write
import com.altatix.linter.Fixtures.yaml
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.ChangedFile
import kotlinx.coroutines.runBlocking
import org.eclipse.jgit.api.Git
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

class SaveAndReviewTest {
    /**
     * A text rule with both a flag and a pass example, so save accepts it. Only the id and the
     * message vary.
     */
    private fun printRule(id: String, message: String) = yaml(
        """
        id: $id
        title: No println
        severity: nit
        message: $message
        check: text
        regex: 'println\('
        examples:
          flag: ['println("x")']
          pass: ['log("x")']
        """,
    )

    @Test
    fun `save writes a ready rule, keeps a rule's own file, and refuses one not ready`(@TempDir root: Path) = runBlocking<Unit> {
        // The legacy rule lives in custom.yaml rather than in a file named after its id.
        write(root, ".wtfcode/lint/custom.yaml" to printRule("legacy", "Old."))
        val manager = manager(root)
        // save returns the full rule list: legacy first, then the new rule, which gets a file
        // named after its id.
        val saved = manager.save(printRule("no-println", "Log instead."))
        assertEquals(listOf("legacy", "no-println"), saved.rules.map { it.id })
        assertEquals(".wtfcode/lint/no-println.yaml", saved.rules.last().file)

        // Saving an id that already exists rewrites that rule's own file and creates no
        // legacy.yaml.
        manager.save(printRule("legacy", "New."))
        assertTrue(root.resolve(".wtfcode/lint/custom.yaml").readText().contains("New."))
        assertFalse(Files.exists(root.resolve(".wtfcode/lint/legacy.yaml")))

        val refused = assertThrows<LinterException> {
            // This rule has a flag example but no pass example, so save refuses it with status 422
            // and writes no file.
            runBlocking { manager.save("id: bare\nmessage: m\nregex: x\nexamples: {flag: [x]}") }
        }
        assertEquals(422, refused.status)
        assertEquals("This rule is not saved: it has no example it must leave alone.", refused.message)
        assertFalse(Files.exists(root.resolve(".wtfcode/lint/bare.yaml")))

        // The second save passes the version read before the first save changed the file, so
        // CodeWriter throws.
        val writer = CodeWriter(root)
        val read = writer.read(".wtfcode/lint/custom.yaml")
        writer.save(read.path, "id: a\n", read.version, Author.USER)
        assertThrows<IllegalStateException> { writer.save(read.path, "id: b\n", read.version, Author.USER) }
    }

    @Test
    fun `delete removes the rule's file, and an unknown id is a 404`(@TempDir root: Path) = runBlocking<Unit> {
        val manager = manager(root)
        manager.save(printRule("no-println", "Log instead."))
        // delete returns the rules that remain and removes the rule's file. Deleting the same id
        // again gives 404.
        assertEquals(emptyList<Any>(), manager.delete("no-println").rules)
        assertFalse(Files.exists(root.resolve(".wtfcode/lint/no-println.yaml")))
        assertEquals(404, assertThrows<LinterException> { runBlocking { manager.delete("no-println") } }.status)
    }

    @Test
    fun `a review reports the rules at the revision on the added lines only`(@TempDir root: Path) {
        val todo = ".wtfcode/lint/todo.yaml"
        write(
            root,
            todo to "id: todo\nmessage: Say who.\nregex: TODO\nfiles: ['*.kt']\n",
            ".wtfcode/lint/sleep.yaml" to "id: sleep\nmessage: No sleep.\nlanguage: kotlin\ntests: false\nrule: {pattern: Thread.sleep(%MS)}\n".replace('%', '$'),
        )
        Git.init().setDirectory(root.toFile()).call().use { git ->
            git.add().addFilepattern(".").call()
            // The commit is made unsigned, with a fixed author and committer.
            git.commit().setMessage("rules").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").setSign(false).call()
        }
        // The rules come from the revision, not from the disk.
        Files.delete(root.resolve(todo))

        val app = ChangedFile("src/App.kt", listOf("fun a() {", "    // TODO old", "    // TODO new", "    Thread.sleep(", "        5)", "}"), listOf(3, 5))
        // The path has a test folder, so the sleep rule, which skips tests, must not flag this
        // file.
        val test = ChangedFile("src/test/kotlin/AppTest.kt", listOf("fun t() = Thread.sleep(5)"), listOf(1))
        val analyzer = LinterAnalyzer()
        val committed = AnalysisInput(root, listOf(app, test), revision = "HEAD")
        assertEquals(
            listOf("todo src/App.kt:3 Say who.", "sleep src/App.kt:5 No sleep."),
            analyzer.analyze(committed) { false }.map { "${it.rule} ${it.file}:${it.line} ${it.message}" },
        )

        val edited = ChangedFile(todo, listOf("id: todo", "message: Name who.", "regex: TODO"), listOf(2))
        val broken = ChangedFile(".wtfcode/lint/bad.yaml", listOf("id: bad"), listOf(1))
        val changed = AnalysisInput(root, listOf(app, edited, broken), revision = "HEAD")
        // run returns notes as well as findings; analyze returns only the findings.
        val result = analyzer.run(changed) { false }
        assertEquals(listOf("Name who.", "No sleep."), result.findings.map { it.message })
        assertTrue(result.notes.single().startsWith("Rule file .wtfcode/lint/bad.yaml is not run: "), result.notes.toString())
        // The stamps differ because the second input carries changed rule files.
        assertNotEquals(analyzer.stamp(committed), analyzer.stamp(changed))

        // A revision that does not resolve gives an empty list rather than an exception.
        assertEquals(emptyList<Any>(), analyzer.analyze(committed.copy(revision = "no-such-revision")) { false })
    }
}
