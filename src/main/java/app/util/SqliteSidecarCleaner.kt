/*
 * Deletes the -shm and -wal files next to a SQLite database file when present, logging each
 * deletion result; the database file itself is untouched.
 */
package app.util

import java.io.File

object SqliteSidecarCleaner {
    fun deleteSidecarFiles(dbFile: File) {
        var file = File(dbFile.parentFile, dbFile.name + "-shm")
        if (file.exists()) {
            val deleted = file.delete()
            Logger.i("${file.absolutePath} deleted: $deleted")
        }

        file = File(dbFile.parentFile, dbFile.name + "-wal")
        if (file.exists()) {
            val deleted = file.delete()
            Logger.i("${file.absolutePath} deleted: $deleted")
        }
    }
}
