package com.altatix.codewriter

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/**
 * Writes the files of the open folder at [root]. A file's version is a hash of its bytes, so a save or
 * delete against a version the file no longer has is refused instead of losing the newer text.
 */
class CodeWriter(private val root: Path) {

    fun create(path: String, text: String, author: Author) {
        val file = file(path)
        // A file already at this path is refused with an IllegalStateException, so create never
        // overwrites.
        check(!Files.exists(file)) { "$path already exists." }
        Files.createDirectories(file.parent)
        Files.writeString(file, text)
    }

    fun read(path: String): CodeFile {
        val bytes = Files.readAllBytes(file(path))
        // The version is hashed from the same bytes the text is decoded from, so it stands for
        // exactly what the caller saw.
        return CodeFile(path, String(bytes, Charsets.UTF_8), version(bytes))
    }

    fun save(path: String, text: String, version: String, author: Author) {
        Files.writeString(current(path, version), text)
    }

    fun delete(path: String, version: String, author: Author) {
        Files.delete(current(path, version))
    }

    /** The file at [path], when it is still at [version]. */
    private fun current(path: String, version: String): Path {
        val file = file(path)
        check(version(Files.readAllBytes(file)) == version) { "$path changed since it was read." }
        return file
    }

    /** The file at [path], kept inside [root]: a path that climbs out of the folder is refused. */
    private fun file(path: String): Path {
        val folder = root.toAbsolutePath().normalize()
        // Normalizing folds `..` away first, so a path that climbs out lands outside the folder;
        // Path.startsWith compares whole names, so a sibling folder sharing a prefix is refused
        // too.
        val file = folder.resolve(path).normalize()
        require(file.startsWith(folder)) { "$path is not a file of the open folder." }
        return file
    }

    /**
     * Lowercase hex of the SHA-256, 64 characters; equal bytes always give an equal version.
     */
    private fun version(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
