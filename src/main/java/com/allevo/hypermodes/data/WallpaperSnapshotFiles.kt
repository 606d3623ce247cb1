/*
 * Finds which snapshot and mode wallpaper files under a storage root are still named in reference
 * strings, and deletes the rest once they are older than a cutoff. Reference text is normalized
 * first, then matched against the root path and its alternate app-data alias. prune walks only the
 * root's direct children. It removes unreferenced owned files and empties stale, unreferenced mode
 * directories, deleting each directory only when nothing else is left in it.
 */
package com.allevo.hypermodes.data

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

internal object WallpaperSnapshotFiles {
    private val snapshotIdRegex = Regex("snapshot-[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val legacyIdRegex = Regex("mode|dnd|bedtime|driving|custom_[0-9]+")
    private val ownedNames = setOf(
        "lock_wallpaper.jpg", "desktop_wallpaper.jpg", "subject_mask.png",
        "lockscreen.json", "template_editor.json",
        "effect_type_1.txt", "effect_type_2.txt",
        "edit-baseline.json", "edit-subject-mask", "edit-closed", "edit-restored"
    )

    fun isSnapshotId(id: String): Boolean = id.matches(snapshotIdRegex)
    fun isModeDirectory(id: String): Boolean = isSnapshotId(id) || legacyIdRegex.matches(id)

    /**
     * Files last modified more than one day before now count as old by default.
     */
    fun cutoffTime(): Long = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)

    fun ownedReferences(root: File, references: List<String>): ArrayList<String> {
        // JSON escapes slashes as "\/", so this undoes that escaping before any path matching is
        // done.
        val normalized = references.map { it.replace("\\/", "/") }
        return ArrayList(root.absolutePath.pathAliases().flatMap { prefix ->
            val pattern = Regex(Regex.escape(prefix) + "/([^/\\s\"\\\\]+)(/?)")
            normalized.flatMap { text ->
                pattern.findAll(text).mapNotNull { match ->
                    val (name, slash) = match.destructured
                    // Since && binds tighter than ||, a match is kept when it ends in "/" after a
                    // mode-directory name, or when it has no slash and names an owned file.
                    match.value.takeIf { slash == "/" && isModeDirectory(name) || slash.isEmpty() && name in ownedNames }
                }.toList()
            }
        }.distinct())
    }

    fun prune(
        root: File,
        references: List<String>,
        olderThan: Long = cutoffTime()
    ) {
        // A root that is a symbolic link is never pruned.
        if (Files.isSymbolicLink(root.toPath())) return
        val canonicalRoot = root.canonicalFile
        val children = canonicalRoot.listFiles() ?: return
        val normalized = references.map { it.replace("\\/", "/") }
        children.forEach { child ->
            if (child.canonicalFile != child) return@forEach
            if (!child.isDirectory) {
                if (!isReferenced(root, canonicalRoot, normalized, child, isDirectory = false)) {
                    deleteOwned(olderThan, child)
                }
                return@forEach
            }
            // A directory is emptied only when all three hold: it has a mode-style name, it is old
            // and it is unreferenced.
            if (!isModeDirectory(child.name) ||
                !isOld(olderThan, child) ||
                isReferenced(root, canonicalRoot, normalized, child, isDirectory = true)
            ) return@forEach
            child.listFiles()?.let { files ->
                files.forEach { deleteOwned(olderThan, it) }
                // A directory that still holds files that are not owned or not old is left in
                // place.
                if (child.list()?.isEmpty() == true) child.delete()
            }
        }
    }

    private fun isReferenced(
        root: File,
        canonicalRoot: File,
        normalizedReferences: List<String>,
        target: File,
        isDirectory: Boolean
    ): Boolean {
        val relative = target.relativeTo(canonicalRoot).path
        // Both the canonical and the caller's root spelling are matched, each under both
        // data-directory aliases.
        val aliases = File(root, relative).absolutePath
            .pathAliases() +
            target.absolutePath.pathAliases()
        val needles = aliases.map { needle ->
            if (isDirectory) "$needle/" else needle
        }
        return needles.isNotEmpty() && normalizedReferences.any { reference ->
            needles.any { needle -> reference.contains(needle) }
        }
    }

    // The app data directory is reachable under both /data/user/0/ and /data/data/.
    private fun String.pathAliases(): List<String> =
        when {
            startsWith("/data/user/0/") -> listOf(
                this,
                replaceFirst("/data/user/0/", "/data/data/")
            )
            startsWith("/data/data/") -> listOf(
                this,
                replaceFirst("/data/data/", "/data/user/0/")
            )
            else -> listOf(this)
        }

    /**
     * A lastModified of 0, which means unknown, is never treated as old.
     */
    private fun isOld(olderThan: Long, file: File) = file.lastModified().let { it in 1..<olderThan }

    private fun deleteOwned(olderThan: Long, file: File) {
        // Stripping ".new" and then ".bak" makes "lockscreen.json.bak" count as owned.
        val baseName = file.name.removeSuffix(".new").removeSuffix(".bak")
        if (baseName in ownedNames &&
            file.canonicalFile == file &&
            file.isFile &&
            isOld(olderThan, file)
        ) {
            file.delete()
        }
    }
}
