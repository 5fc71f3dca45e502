package com.altatix.linter

import com.altatix.codewriter.CodeWriter
import com.altatix.linter.Fixtures.manager
import com.altatix.linter.Fixtures.write
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ScanTest {
    private val todo = ".wtfcode/lint/todo.yaml" to "id: todo\nseverity: nit\nmessage: Say who will do it.\nregex: 'TODO'\nfiles: ['*.kt']\n"
    private val sleep = ".wtfcode/lint/sleep.yaml" to
        "id: sleep\nmessage: Wait for %MS ms another way.\nlanguage: kotlin\nrule: {pattern: Thread.sleep(%MS)}\n".replace('%', '$')

    /**
     * Writes `files` files under a, plus b/B.kt, so the folder holds files + 1 scanned files.
     */
    private fun folder(root: Path, files: Int = 1) {
        write(root, todo, sleep, "b/B.kt" to "fun b() {\n    Thread.sleep(10) // TODO\n}\n")
        for (i in 1..files) write(root, "a/A$i.kt" to "// TODO $i\nfun a() = Thread.sleep($i)\n")
    }

    @Test
    fun `a scan waits and returns every finding, of the whole folder or of its folders`(@TempDir root: Path) = runBlocking<Unit> {
        folder(root)
        val manager = manager(root)
        val all = manager.scan()
        assertEquals(
            listOf("todo a/A1.kt:1", "sleep a/A1.kt:2 Wait for 1 ms another way.", "sleep b/B.kt:2 Wait for 10 ms another way.", "todo b/B.kt:2"),
            all.findings.map { "${it.rule} ${it.path}:${it.line}" + if (it.rule == "sleep") " ${it.message}" else "" },
        )
        // Four findings in two files.
        assertEquals(4 to 2, all.total to all.files)
        // A scan limited to folder a sees only A1.kt. A path that leaves the root is refused with
        // 400.
        assertEquals(setOf("a/A1.kt"), manager.scan(listOf("a")).findings.map { it.path }.toSet())
        assertEquals(400, assertThrows<LinterException> { runBlocking { manager.scan(listOf("../x")) } }.status)
    }

    @Test
    fun `a folder with no rules scans empty at once`(@TempDir root: Path) = runBlocking<Unit> {
        // With no rules, scan finds nothing and start reports done at once.
        write(root, "A.kt" to "// TODO\n")
        assertEquals(0, manager(root).scan().total)
        assertEquals("done", manager(root).start().state)
    }

    @Test
    fun `a scan in the background shows its progress and ends done`(@TempDir root: Path) = runBlocking<Unit> {
        folder(root, files = 30)
        manager(root) { Thread.sleep(20); LinterManager.text(it) }.use { manager ->
            val started = manager.start()
            assertEquals("scanning", started.state)
            // 30 a files plus B.kt give 31 files. At two findings each, that is 62 findings in
            // all.
            assertEquals(31, started.files)
            // Starting while a scan is running gives 409.
            assertEquals(409, assertThrows<LinterException> { runBlocking { manager.start() } }.status)
            // Waits on the scans flow for up to 10 seconds. The final state must equal what
            // current() then returns.
            val done = withTimeout(10_000) { manager.scans.first { it.state == "done" } }
            assertEquals(31, done.scanned)
            assertEquals(62, done.result?.total)
            assertEquals(done, manager.current())
        }
    }

    @Test
    fun `stop ends a running scan stopped`(@TempDir root: Path) = runBlocking<Unit> {
        // 100 a files plus B.kt give 101 files. Stopping after the first file is scanned must
        // leave fewer than 101 scanned and no result.
        folder(root, files = 100)
        manager(root) { Thread.sleep(20); LinterManager.text(it) }.use { manager ->
            manager.start()
            withTimeout(10_000) { manager.scans.first { it.scanned > 0 } }
            val stopped = manager.stop()
            assertEquals("stopped", stopped.state)
            assert(stopped.scanned in 1 until 101) { stopped.toString() }
            assertEquals(null, stopped.result)
        }
    }

    @Test
    fun `with no folder open every call is refused`() {
        // The root supplier gives null, so every call below must be refused with 409.
        val manager = LinterManager({ null }, { emptyList() }, RepositoryRules(CodeWriter(Path.of("."))))
        val calls: List<suspend () -> Any> = listOf(
            { manager.rules() }, { manager.trial("id: x") }, { manager.save("id: x") }, { manager.delete("x") },
            { manager.scan() }, { manager.start() }, { manager.current() }, { manager.stop() },
        )
        for (call in calls) assertEquals(409, assertThrows<LinterException> { runBlocking { call() } }.status)
    }
}
