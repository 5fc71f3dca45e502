/*
 * Tests the linter's chat-agent side: the tools of a LinterAgent, called with JSON arguments as a
 * model would send them, and TextRuleWriter, which turns a plain sentence into a text rule. The
 * first test writes rule files and a source file into a temporary folder, looks each tool up by
 * name and checks its text, its widget or the ToolFailure it throws. The second test builds a
 * prompt, reads a model's reply into a rule, and saves and loads that rule through RepositoryRules
 * to show that it reads back unchanged.
 */
package com.altatix.linter

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.linter.LintRuleTrial
import com.altatix.codewriter.CodeWriter
import com.altatix.linter.Fixtures.manager
import com.altatix.linter.Fixtures.write
import com.altatix.linter.check.TextCheck
import com.altatix.linter.writer.LinterAgent
import com.altatix.linter.writer.TextRuleWriter
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.json.JsonMapper
import java.nio.file.Path

class AgentTest {
    private val json = JsonMapper.builder().build()
    private val call = ToolContext("call-1")
    /**
     * A complete text rule with one flag example and one pass example. The first test cuts it
     * before "examples" to get a draft with no examples.
     */
    private val ready =
        "id: no-println\ntitle: No println\nseverity: nit\nmessage: Log instead.\ncheck: text\nregex: 'println\\('\n" +
            "examples: {flag: ['println(x)'], pass: ['log(x)']}\n"

    /**
     * Builds the {yaml, paths} object that try_rule and show_lint_rule take. A null yaml is passed
     * through as it is, which is how the test at the end of the first test gets its refusal.
     */
    private fun args(yaml: String?, vararg paths: String) =
        json.valueToTree<tools.jackson.databind.JsonNode>(mapOf("yaml" to yaml, "paths" to paths.toList()))

    @Test
    fun `the agent's tools are found by name and answer a model's arguments`(@TempDir root: Path) = runBlocking<Unit> {
        // The three rule files give the three states lint_rules lists: a runnable rule, one with
        // no `rule` (bad), and one whose severity is off (old).
        write(
            root,
            ".wtfcode/lint/no-println.yaml" to ready,
            ".wtfcode/lint/bad.yaml" to "id: bad\nmessage: m\n",
            ".wtfcode/lint/old.yaml" to "id: old\nseverity: off\n",
            "src/A.kt" to "fun a() = println(1)\n",
        )
        val tools = LinterAgent(manager(root)).tools
        // The exact order of the tool names is asserted, so adding or reordering a tool breaks
        // this line.
        assertEquals(listOf("lint_rules", "syntax_tree", "try_rule", "show_lint_rule"), tools.tools.map { it.name })

        // lint_rules takes no arguments, so it gets an empty object.
        val listed = tools["lint_rules"]!!.call(json.readTree("{}"), call).output
        assertTrue(listed.contains("- no-println (text, nit): No println — .wtfcode/lint/no-println.yaml"), listed)
        assertTrue(listed.contains("- not run: .wtfcode/lint/bad.yaml: it needs a `rule`"), listed)
        assertTrue(listed.contains("- switched off: old"), listed)

        // src/A.kt holds one `println(` call, so the ready rule reports "1 matches" there.
        val tried = tools["try_rule"]!!.call(args(ready, "src/A.kt"), call).output
        assertTrue(tried.contains("In src/A.kt: 1 matches") && tried.contains("Ready:"), tried)

        // show_lint_rule answers with a widget rather than only text. The trial travels in the
        // widget's data map under "trial".
        val shown = tools["show_lint_rule"]!!.call(args(ready), call).widget!!
        assertEquals("lint_rule" to "No println", shown.type to shown.title)
        assertTrue(((shown.data as Map<*, *>)["trial"] as LintRuleTrial).ready)

        // Cutting at "examples" leaves a rule with no example it must flag. show_lint_rule refuses
        // such a rule with a ToolFailure rather than showing it.
        val draft = ready.substringBefore("examples")
        val refused = assertThrows<ToolFailure> { runBlocking { tools["show_lint_rule"]!!.call(args(draft), call) } }
        assertTrue(refused.message!!.contains("it has no example it must flag"), refused.message)
        assertThrows<ToolFailure> { runBlocking { tools["try_rule"]!!.call(args(null), call) } }
    }

    @Test
    fun `a text rule written from a sentence is saved and reads back`(@TempDir root: Path) = runBlocking<Unit> {
        val sentence = "No println outside tests"
        // The extension map lists .md before .kt, yet the prompt must show ".kt (12), .md (3)".
        // Each pass example must appear in the prompt indented by two spaces.
        val prompt = TextRuleWriter.prompt("app", sentence, mapOf(".md" to 3, ".kt" to 12), listOf("println(x)"), listOf("log(x)"))
        assertTrue(prompt.contains(sentence) && prompt.contains(".kt (12), .md (3)") && prompt.contains("  log(x)"), prompt)

        // The JSON sits in a fenced block after prose that has its own braces, so read must find
        // the right object. The reply's extensions [".kt"] must become the include glob "*.kt",
        // and its match example must be added after the flag example the caller gave.
        val reply = "Here it is {as asked}:\n```json\n{\"id\": \"No Println\", \"title\": \"No println\", \"severity\": \"nit\", " +
            "\"pattern\": \"\\\\bprintln\\\\(\", \"message\": \"Log {it} instead.\", \"extensions\": [\".kt\"], " +
            "\"tests\": false, \"match\": [\"println(1)\"], \"pass\": [\"log(1)\"]}\n```\nIt flags println."
        val rule = TextRuleWriter.read(reply, sentence, listOf("println(x)"), listOf("log(x)"))!!
        assertEquals(listOf("*.kt"), rule.scope.include)
        assertEquals(listOf("println(x)", "println(1)"), rule.examples.flag)
        assertEquals(sentence, rule.sentence)
        // A reply with no JSON gives null, and so does a pattern "(" that does not compile as a
        // regex.
        assertNull(TextRuleWriter.read("I cannot write that rule.", sentence, emptyList(), emptyList()))
        assertNull(TextRuleWriter.read("{\"id\": \"x\", \"pattern\": \"(\"}", sentence, emptyList(), emptyList()))

        // The round trip may change only check and file, so both are copied from the loaded rule
        // before comparing. The JSON "\\\\b" reaches the regex as \b, and it must come back with
        // that same pattern.
        val path = RepositoryRules(CodeWriter(root)).save(root, rule)
        val back = RepositoryRules(CodeWriter(root)).load(root).rules.single()
        assertEquals(rule.copy(check = back.check, file = path), back)
        assertEquals("\\bprintln\\(", (back.check as TextCheck).regex.pattern)
    }
}
