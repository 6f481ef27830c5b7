/*
 * Copies files into the directory [dir] so they outlive their source. save creates the directory
 * before each copy and returns the new path as a string, and delete removes any path, with no
 * error when the file is already gone.
 */
package com.sydelio.core.common.file

import kotlin.uuid.Uuid
import kotlinx.io.buffered
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path

/**
 * Keeps copies of files that must outlive their source (a picture waiting for upload) in [dir].
 */
class FileStore(
    private val dir: Path,
    internal val fileSystem: FileSystem,
) {
    fun exists(path: Path): Boolean = fileSystem.exists(path)

    /** Copies [path] into the store under a new name and returns the copy's path. */
    fun save(path: Path): String {
        fileSystem.createDirectories(dir)
        // A random uuid before the file name keeps copies apart, so two saves of "photo.jpg" never
        // overwrite each other.
        val stored = Path(dir, "${Uuid.random()}-${path.name}")
        fileSystem.source(path).buffered().use { source ->
            fileSystem.sink(stored).buffered().use { it.transferFrom(source) }
        }
        return stored.toString()
    }
}

/** Deletes [path]; a missing file is no error. */
fun FileStore.delete(path: Path) = fileSystem.delete(path, mustExist = false)
