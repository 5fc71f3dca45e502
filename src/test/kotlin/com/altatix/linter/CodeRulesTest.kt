package com.altatix.linter

import com.altatix.chatagent.ToolContext
import com.altatix.linter.Fixtures.lines
import com.altatix.linter.Fixtures.manager
import com.altatix.linter.Fixtures.rule
import com.altatix.linter.Fixtures.write
import com.altatix.linter.Fixtures.yaml
import com.altatix.linter.rule.RuleRead
import com.altatix.linter.rule.RuleReader
import com.altatix.linter.writer.SyntaxTreeTool
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Files
import java.nio.file.Path

class CodeRulesTest {
    private val processBuilder = """
        id: no-process-builder
        title: No ProcessBuilder
        severity: concern
        message: Start %ARGS through module-process.
        language: kotlin
        rule:
          pattern: ProcessBuilder(%%%ARGS)
        examples:
          flag: ['val p = ProcessBuilder("git", "status").start()']
          pass: ['val r = processes.run(listOf("git"))']
    """

    @Test
    fun `a Kotlin pattern flags ProcessBuilder and names its arguments`(@TempDir root: Path) = runBlocking<Unit> {
        val git = "fun status() {\n    val p = ProcessBuilder(\"git\", \"status\").start()\n}\n"
        write(root, "src/Git.kt" to git, "src/Run.kt" to "fun run() {\n    val r = processes.run(listOf(\"git\"))\n}\n")
        // A file that is not UTF-8 text is noted, and the trial goes on.
        Files.write(root.resolve("src/Latin.kt"), byteArrayOf(0x63, 0xE9.toByte(), 0x0A))
        val trial = manager(root).trial(yaml(processBuilder), listOf("src/Git.kt", "src/Run.kt", "src/Latin.kt"))
        assertTrue(trial.ready, trial.problems.toString())
        assertEquals(listOf(2), trial.matches.map { it.line })
        assertEquals(listOf(1, 0, 0), trial.tried.map { it.matches.size })
        assertEquals("it could not be read as UTF-8 text", trial.tried.last().note)
        val finding = Linter(listOf(rule(processBuilder))).lint("src/Git.kt", git).findings.single()
        assertEquals("Start \"git\", \"status\" through module-process.", finding.message)
    }

    @Test
    fun `a Java pattern flags code and not comments or strings`() {
        val sleep = "id: no-sleep\nmessage: No sleeping.\nlanguage: java\nrule:\n  pattern: Thread.sleep(%MS)"
        val code = """
            class Poll {
                void poll() throws Exception {
                    // Thread.sleep(5)
                    String s = "Thread.sleep(5)";
                    Thread.sleep(100);
                }
            }
        """
        assertEquals(listOf(5), lines(sleep, "Poll.java", code))
    }

    @Test
    fun `relations, combinators and constraints`() {
        val code = """
            fun report() {
                println("a")
            }
            fun debug() {
                println("b")
            }
            fun main() {
                log(1)
                println("c")
                log(name)
                if (a == a) check(a == b)
            }
        """
        fun rule(body: String) = "id: r\nmessage: m\nlanguage: kotlin\n" + yaml(body)
        val inReport = "{kind: function_declaration, has: {kind: simple_identifier, regex: ^report$}}"
        val inDebug = "{kind: function_declaration, has: {kind: simple_identifier, regex: ^debug$}}"
        assertEquals(listOf(2), lines(rule("rule: {pattern: println(%M), inside: $inReport}"), "A.kt", code))
        assertEquals(listOf(2, 9), lines(rule("rule: {pattern: println(%M), not: {kind: call_expression, inside: $inDebug}}"), "A.kt", code))
        assertEquals(listOf(7), lines(rule("rule: {kind: function_declaration, has: {pattern: log(%X)}}"), "A.kt", code))
        assertEquals(listOf(9), lines(rule("rule: {pattern: println(%M), follows: {pattern: log(1)}}"), "A.kt", code))
        assertEquals(listOf(8), lines(rule("rule: {pattern: log(%X), precedes: {pattern: println(%M)}}"), "A.kt", code))
        assertEquals(listOf(2, 8), lines(rule("rule: {any: [{pattern: log(1)}, {pattern: println(\"a\")}]}"), "A.kt", code))
        assertEquals(listOf(9), lines(rule("rule: {all: [{pattern: println(%M)}, {kind: call_expression, inside: {kind: function_declaration, has: {pattern: log(1)}}}]}"), "A.kt", code))
        assertEquals(listOf(8), lines(rule("rule: {pattern: log(%X)}\nconstraints: {X: {kind: integer_literal}}"), "A.kt", code))
        assertEquals(listOf(11), lines(rule("rule: {pattern: %A == %A}"), "A.kt", code))
    }

    @Test
    fun `context and selector, pieces that are not one, and strictness`() {
        val gets = "id: no-gets\nmessage: m\nlanguage: c\nrule:\n  pattern: {context: 'void f() { gets(%BUF); }', selector: call_expression}"
        assertEquals(listOf(2), lines(gets, "io.c", "void read(char *buf) {\n    gets(buf);\n}\n"))

        val two = RuleReader.read("r.yaml", "id: r\nmessage: m\nlanguage: kotlin\nrule: {pattern: 'foo(); bar()'}")
        val problems = (two as RuleRead.Broken).broken.problems
        assertTrue(problems.single().contains("is not one piece of code this language's grammar reads"), problems.toString())

        val code = "class A { void f() { foo(a, /* why */ b); } }"
        fun strict(level: String) = "id: r\nmessage: m\nlanguage: java\nrule:\n  pattern: {context: 'foo(%A, %B)', strictness: $level}"
        assertEquals(emptyList<Int>(), lines(strict("smart"), "A.java", code))
        assertEquals(listOf(1), lines(strict("relaxed"), "A.java", code))
    }

    @Test
    fun `a header is read as C++ when its text is C++, else as C`() {
        fun rule(language: String, kind: String) = "id: r\nmessage: m\nlanguage: $language\nrule: {kind: $kind}"
        val cpp = "class Box {\npublic:\n    int get();\n};\n"
        assertEquals(listOf(1), lines(rule("cpp", "class_specifier"), "box.h", cpp))
        assertEquals(emptyList<Int>(), lines(rule("c", "struct_specifier"), "box.h", cpp.replace("class", "struct")))
        assertEquals(listOf(1), lines(rule("c", "struct_specifier"), "box.h", "struct Box { int x; };\n"))
    }

    @Test
    fun `the syntax tree of a snippet, and of one that does not parse alone`() = runBlocking<Unit> {
        val json = JsonMapper.builder().build()
        val tool = SyntaxTreeTool()
        val python = tool.call(json.readTree("""{"language": "py", "code": "def f(x):\n    return x"}"""), ToolContext("1"))
        assertTrue(python.output.contains("name: identifier \"f\""), python.output)
        assertTrue(!python.output.contains("does not parse"), python.output)
        val swift = tool.call(json.readTree("""{"language": "swift", "code": "let x = "}"""), ToolContext("2"))
        assertTrue(Regex("""does not parse alone \(\d+ ERROR or MISSING nodes\)""").containsMatchIn(swift.output), swift.output)
    }

    @Test
    fun `a regex that backtracks badly is reported, not run to the end`(@TempDir root: Path) = runBlocking<Unit> {
        write(
            root,
            ".wtfcode/lint/slow.yaml" to "id: slow\nmessage: m\nlanguage: kotlin\nrule: {kind: simple_identifier, regex: 'a*a*a*a*a*a*b'}\n",
            "Slow.kt" to "val ${"a".repeat(40)}c = 1\n",
        )
        val scan = manager(root).scan()
        assertTrue(scan.notes.single().contains("takes too long"), scan.notes.toString())
    }

    @Test
    fun `every grammar reads a file of its language in a trial`(@TempDir root: Path) = runBlocking<Unit> {
        val call = "pattern: foo(%X)"
        val cases = listOf(
            Triple("java", "A.java", "class A { void f() { foo(1); } }") to "pattern: {context: 'class A { void f() { foo(%X); } }', selector: method_invocation}",
            Triple("kotlin", "a.kt", "fun f() { foo(1) }") to call,
            Triple("swift", "a.swift", "func f() { foo(1) }") to call,
            Triple("python", "a.py", "def f():\n    foo(1)") to call,
            Triple("go", "a.go", "package a\nfunc f() { foo(1) }") to "pattern: {context: 'func f() { foo(%X) }', selector: call_expression}",
            Triple("rust", "a.rs", "fn f() { foo(1); }") to call,
            Triple("c", "a.c", "void f() { foo(1); }") to "pattern: {context: 'void f() { foo(%X); }', selector: call_expression}",
            Triple("cpp", "a.cpp", "void f() { foo(1); }") to "pattern: {context: 'void f() { foo(%X); }', selector: call_expression}",
            Triple("typescript", "a.ts", "function f(): void { foo(1); }") to call,
            Triple("tsx", "a.tsx", "const f = () => <div>{foo(1)}</div>;") to call,
            Triple("javascript", "a.js", "function f() { foo(1); }") to call,
            Triple("php", "a.php", "<?php\nfunction f() { foo(1); }") to call,
            Triple("ruby", "a.rb", "def f\n  foo(1)\nend") to call,
        )
        val manager = manager(root)
        for ((file, rule) in cases) {
            val (language, path, code) = file
            write(root, path to code)
            val trial = manager.trial(yaml("id: r\nmessage: m\nlanguage: $language\nrule:\n  $rule"), listOf(path))
            val line = code.lines().indexOfFirst { "foo(1)" in it } + 1
            assertEquals(listOf(line), trial.tried.single().matches.map { it.line }, "$language: $trial")
        }
    }
}
