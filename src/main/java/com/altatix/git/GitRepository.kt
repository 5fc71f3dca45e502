package com.altatix.git

import org.eclipse.jgit.errors.RepositoryNotFoundException
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.treewalk.TreeWalk
import java.nio.file.Path

/**
 * A git repository under the open folder, read with JGit. Paths in and out are relative to the open
 * folder, so they carry the repository's folder in front.
 */
class GitRepository private constructor(
    private val repo: Repository,
    repository: String,
) : AutoCloseable {

    /** A revision: a commit, or the working tree. */
    class Revision(internal val tree: ObjectId?) {
        val isWorktree: Boolean get() = tree == null
    }

    private val prefix = if (repository.isEmpty()) "" else "${repository.trimEnd('/')}/"

    /** The revision [revision] names, null when git does not know it; a blank one is the working tree. */
    fun resolve(revision: String): Revision? {
        if (revision.isBlank()) return Revision(null)
        val commit = runCatching { repo.resolve("$revision^{commit}") }.getOrNull() ?: return null
        return RevWalk(repo).use { Revision(it.parseCommit(commit).tree.id) }
    }

    /** Every file at [at]. */
    fun paths(at: Revision): List<String> = TreeWalk(repo).use { walk ->
        walk.addTree(tree(at))
        walk.isRecursive = true
        buildList { while (walk.next()) add(prefix + walk.pathString) }
    }

    /** The text of the file at [path] at [at], null when there is none. */
    fun text(at: Revision, path: String): String? {
        if (!path.startsWith(prefix)) return null
        val walk = TreeWalk.forPath(repo, path.removePrefix(prefix), tree(at)) ?: return null
        return walk.use { String(repo.open(it.getObjectId(0)).bytes, Charsets.UTF_8) }
    }

    // The working tree is read from disk, not from git.
    private fun tree(at: Revision): ObjectId = checkNotNull(at.tree) { "the working tree is not read from git" }

    override fun close() = repo.close()

    companion object {
        /** The repository at [root]/[repository], or null when there is none. */
        fun find(root: Path, repository: String): GitRepository? = try {
            val repo = FileRepositoryBuilder().setWorkTree(root.resolve(repository).toFile()).setMustExist(true).build()
            GitRepository(repo, repository)
        } catch (e: RepositoryNotFoundException) {
            null
        }
    }
}
