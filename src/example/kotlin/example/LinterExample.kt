// The README's example: the linter module wired over a folder as the app wires it, run on a rule file.
// Usage: LinterExample <folder> <rule file>
package example

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.codewriter.CodeWriter
import com.altatix.linter.LinterAnalyzer
import com.altatix.linter.LinterManager
import com.altatix.linter.RepositoryRules
import com.altatix.linter.writer.LinterAgent
import com.altatix.staticanalysis.AnalysisInput
import com.altatix.staticanalysis.ChangedFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * Runs the three linter tools by name, then saves the rule file, scans the folder and reviews it
 * as a change, each under its own section, so a failing step prints its error and the next still
 * runs.
 */
fun main(args: Array<String>) {
    if (args.size != 2) {
        System.err.println("Usage: LinterExample <folder> <rule file>")
        exitProcess(2)
    }
    // The same folder feeds the manager, the rules and files(), so every relative path names the
    // same file in each.
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val yaml = Files.readString(Path.of(args[1]))
    val json = JsonMapper.builder().build()

    // The manager gets the folder and the file list as functions, and use closes it once every
    // section has run.
    LinterManager({ folder }, { files(folder) }, RepositoryRules(CodeWriter(folder))).use { manager ->
        runBlocking {
            val tools = LinterAgent(manager).tools
            // The tools run in this order; lint_rules takes no arguments, so its empty map becomes
            // an empty JSON object.
            for ((name, arguments) in listOf("lint_rules" to emptyMap(), "try_rule" to mapOf("yaml" to yaml), "show_lint_rule" to mapOf("yaml" to yaml))) {
                section(name) {
                    // A tool name with no registered tool makes `!!` throw, and section prints
                    // that as an error.
                    val answer = tools[name]!!.call(json.valueToTree<JsonNode>(arguments), ToolContext(name))
                    // Trimming and then adding one line break ends every answer with exactly one
                    // newline.
                    print(answer.output.trimEnd() + "\n")
                    answer.widget?.let { println("(a ${it.type} card: ${it.title})") }
                }
            }
            section("save") {
                for (rule in manager.save(yaml).rules) println("${rule.id} (${rule.check}, ${rule.severity}): ${rule.title} — ${rule.file}")
            }
            section("scan") {
                val scan = manager.scan()
                for (finding in scan.findings) println("${finding.path}:${finding.line} ${finding.rule} ${finding.message}")
                // The total and file counts come from the scan itself, not from counting the lines
                // printed above.
                println("${scan.total} findings in ${scan.files} files")
                scan.notes.forEach { println("note: $it") }
            }
            section("review") {
                // The folder's files as a change that adds each of them whole.
                val change = files(folder).mapNotNull { path ->
                    val lines = runCatching { Files.readString(folder.resolve(path)) }.getOrNull()?.lines() ?: return@mapNotNull null
                    // Every line number counts as changed, so a three-line file gives [1, 2, 3]
                    // and the file reads as added whole.
                    ChangedFile(path, lines, (1..lines.size).toList())
                }
                // The cancel check always answers false, so the review runs to the end.
                val review = LinterAnalyzer().run(AnalysisInput(folder, change)) { false }
                for (finding in review.findings) println("${finding.file}:${finding.line} ${finding.rule} ${finding.message}")
                review.notes.forEach { println("note: $it") }
            }
        }
    }
}

/** The folder's files, relative to it, `.git` left out. */
private fun files(folder: Path): List<String> = Files.walk(folder).use { all ->
    all.filter(Files::isRegularFile).map { folder.relativize(it).toString().replace('\\', '/') }
        .filter { it != ".git" && !it.startsWith(".git/") }.sorted().toList()
}

/** Runs one step under a heading; a step that fails prints its error, and the example goes on. */
private suspend fun section(name: String, step: suspend () -> Unit) {
    println("== $name")
    try {
        step()
    } catch (e: ToolFailure) {
        // A hint loses its trailing periods and goes in parentheses, so a message "bad rule" with
        // the hint "Check the id." prints "error: bad rule (Check the id)".
        println("error: ${e.message}" + e.hint?.let { " (${it.trimEnd('.')})" }.orEmpty())
    } catch (e: Exception) {
        // An exception with no message prints as "error: null".
        println("error: ${e.message}")
    }
}
