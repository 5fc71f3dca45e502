package com.altatix.linter

import com.altatix.client.linter.LintBrokenRule
import com.altatix.client.linter.LintRuleSummary
import com.altatix.client.linter.LintRuleTrial
import com.altatix.client.linter.LintRules
import com.altatix.client.linter.LintScan
import com.altatix.client.linter.LintScanProgress
import com.altatix.linter.check.CodeCheck
import com.altatix.linter.rule.LoadedRules
import com.altatix.linter.scan.FolderLint
import com.altatix.linter.scan.ScanTally
import com.altatix.linter.scan.ScanTarget
import com.altatix.sourceparser.ParseLimit
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LinterManager(
    internal val root: () -> Path?,
    private val files: suspend () -> List<String>,
    private val store: LintRuleStore,
    private val now: () -> Long = System::currentTimeMillis,
    dispatcher: CoroutineDispatcher = Dispatchers.Default,
    internal val read: (Path) -> String? = ::text,
    ) : AutoCloseable {

    /**
     * The SupervisorJob keeps the scope alive when one scan job fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private val lock = Mutex()
    private val state = MutableStateFlow(LintScanProgress())
    /**
     * held, revision and each Held's progress and told are changed only while lock is held.
     */
    private var held: Held? = null
    private var revision = 0L

    val scans: Flow<LintScanProgress> = state.map { progress ->
        val open = root()?.toString().orEmpty()
        // Progress that belongs to another folder is hidden behind an idle progress for the open
        // one.
        if (progress.root == open) progress else LintScanProgress(open)
    }

    // The one scan held at a time: its folder, its latest progress, its tally and the job running it.
    internal class Held(
        val root: String,
        var progress: LintScanProgress,
        val tally: ScanTally,
    ) {
        var job: Job? = null
        /**
         * Time of the last tell, used by run to space out progress.
         */
        var told = 0L
    }

    private fun folder(): Path = root()
        ?: throw LinterException(409, "Open a folder to write rules for it.")

    suspend fun rules(): LintRules = response(store.load(folder()))

    suspend fun trial(yaml: String, paths: List<String> = emptyList()): LintRuleTrial {
        val root = folder()
        val list = files()
        // The trial runs on the parser's own dispatcher.
        return withContext(ParseLimit.dispatcher) { RuleTrial.run(root, list, yaml, paths) }
    }

    suspend fun save(yaml: String): LintRules {
        val root = folder()
        // Saving checks the rule with a trial and stores the id and yaml the trial gives back.
        val checked = trial(yaml)
        if (!checked.ready) {
            val problems = checked.problems.joinToString("; ")
            throw LinterException(422, "This rule is not saved: $problems.")
        }
        store.saveFile(root, checked.id, checked.yaml)
        return rules()
    }

    suspend fun delete(id: String): LintRules {
        if (!store.delete(folder(), id)) throw LinterException(404, "There is no rule $id.")
        return rules()
    }

    // The progress of the scan held for the open folder, or an idle progress when there is none.
    suspend fun current(): LintScanProgress {
        val root = folder().toString()
        val mine = lock.withLock { held?.takeIf { it.root == root }?.progress }
        return mine ?: LintScanProgress(root)
    }

    // Starts a scan without waiting for it; its job is started only after the lock is let go.
    suspend fun start(dirs: List<String> = emptyList()): LintScanProgress {
        val root = folder()
        val paths = ScanTarget(dirs)
        val loaded = store.load(root)
        val lint = lint(root, loaded.rules, paths)
        val begin = lock.withLock {
            val before = held
            // Only a running scan of the same folder is refused; one for another folder is
            // cancelled below.
            if (before?.job?.isActive == true && before.root == root.toString()) {
                throw LinterException(409, "A scan is still running here. Stop it first.")
            }
            // Only one scan is held: any earlier one is cancelled to make room for this one.
            before?.job?.cancel()
            val at = now()
            val fresh = LintScanProgress(
                root = root.toString(), id = UUID.randomUUID().toString(),
                state = "scanning", filter = paths.dirs, files = lint.paths.size,
                startedAt = at,
            )
            val scan = Held(root.toString(), fresh, lint.tally())
            held = scan
            if (loaded.rules.isEmpty()) {
                tell(scan, fresh.copy(state = "done", finishedAt = at, result = LintScan()), at)
            } else {
                scan.job = scope.launch(
                    start = CoroutineStart.LAZY,
                    block = { run(scan, lint) },
                )
                tell(scan, fresh, at)
            }
            scan.job
        }
        // begin is null when there are no rules, since that scan is already done.
        begin?.start()
        return current()
    }

    // Stops the scan for this folder, waits for its job to finish, and marks it stopped.
    suspend fun stop(): LintScanProgress {
        val root = folder().toString()
        val scan = lock.withLock { held?.takeIf { it.root == root } }
        if (scan != null) {
            // A cancelled run does not end its scan, so it is still scanning here and end marks it
            // stopped; a scan that finished first keeps its done or failed state.
            scan.job?.cancelAndJoin()
            end(scan, "stopped")
        }
        return current()
    }

    // Scans the folder and waits for the result.
    suspend fun scan(dirs: List<String> = emptyList()): LintScan {
        val root = folder()
        val paths = ScanTarget(dirs)
        val loaded = store.load(root)
        if (loaded.rules.isEmpty()) return LintScan()
        val lint = lint(root, loaded.rules, paths)

        val tally = lint.tally()
        // Every add goes through this mutex, so the tally is changed by one caller at a time.
        val shared = Mutex()
        lint.run { index, path, found -> shared.withLock { tally.add(index, path, found) } }
        return tally.result()
    }

    // Lists the files (none when there are no rules) and builds the pass on Dispatchers.Default.
    private suspend fun lint(
        root: Path, loaded: List<LintRule>, paths: ScanTarget,
    ): FolderLint {
        val list = if (loaded.isEmpty()) emptyList() else files()
        return withContext(Dispatchers.Default) { FolderLint(root, loaded, list.filter(paths::holds), read) }
    }

    // The scan job: adds every file to the tally, tells the progress at most once per TELL_MILLIS,
    // and ends the scan done, or failed when the pass breaks.
    internal suspend fun run(scan: Held, lint: FolderLint) {
        try {
            lint.run { index, path, found ->
                lock.withLock {
                    scan.tally.add(index, path, found)
                    val at = now()
                    // Tells again once 100 ms or more have passed since the last tell, or when the
                    // clock reads earlier than it. For example, told at 1000, a file at 1050 is
                    // not told, but one at 1100 or at 900 is.
                    if (at - scan.told !in 0 until TELL_MILLIS) {
                        tell(scan, scan.tally.progress(scan.progress), at)
                    }
                }
            }
            end(scan, "done")
        } catch (caught: CancellationException) {
            // A cancelled scan is passed on as it is.
            throw caught
        } catch (caught: Throwable) {
            // The scan ends failed with what it found so far; errors that are not exceptions are rethrown.
            System.err.println("Linter: the scan failed. " + caught::class.simpleName + ": " + caught.message)
            end(scan, "failed", "The scan could not be finished. What it found before it failed is listed.")
            if (caught is Exception) return
            throw caught
        }
    }

    // Ends a scan that is still scanning; one already ended is left as it is.
    private suspend fun end(scan: Held, state: String, error: String? = null) {
        lock.withLock {
            if (scan.progress.state != "scanning") return@withLock // already ended
            val at = now()
            val closing = scan.tally.progress(scan.progress)
            tell(
                scan, closing.copy(
                    state = state, finishedAt = at,
                    result = if (state == "done") scan.tally.result() else null,
                    error = error,
                ), at
            )
        }
    }

    // Stores the progress under the next revision and publishes it while the scan is the held one.
    private fun tell(scan: Held, progress: LintScanProgress, at: Long) {
        // Revisions always rise, even when the clock stalls or steps back: a tell at 5000 after
        // revision 5000 gets 5001.
        revision = maxOf(at, revision + 1)
        scan.progress = progress.copy(revision = revision)
        scan.told = at
        // A scan that is no longer held keeps its own progress but stops publishing it, so a
        // cancelled scan cannot overwrite the one that replaced it.
        if (held === scan) state.value = scan.progress
    }

    // Cancels every running scan.
    override fun close() {
        scope.cancel()
    }

    private fun response(loaded: LoadedRules): LintRules = LintRules(
        rules = loaded.rules.map { rule ->
            LintRuleSummary(
                id = rule.id, title = rule.title, severity = rule.severity,
                check = rule.check.kind,
                language = (rule.check as? CodeCheck)?.language,
                message = rule.message, file = rule.file, sentence = rule.sentence,
            )
        },
        broken = loaded.broken.map { LintBrokenRule(it.file, it.id, it.problems) },
        off = loaded.off,
    )

    companion object {
        // Files larger than this are not read.
        const val MAX_FILE_BYTES = 400_000L

        const val MAX_SHOWN = 200

        // The least gap, in milliseconds, between progress tells in the middle of a scan.
        const val TELL_MILLIS = 100L

        // Only regular files of at most MAX_FILE_BYTES are read; text that is not valid UTF-8
        // fails with an IOException and so also reads as null.
        internal fun text(file: Path): String? = try {
            if (Files.isRegularFile(file) && Files.size(file) <= MAX_FILE_BYTES) {
                Files.readString(file)
            } else null
        } catch (caught: IOException) {
            null // an unreadable file reads as nothing
        }
    }
}
