package app.util

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipFile

object ZipExtractor {
    /**
     * Copy the content from the given [InputStream] to the given file.
     */
    private fun copyToFile(stream: InputStream, file: File) {
        // Failures are logged and swallowed, so unzip goes on with the remaining entries; a partly
        // written file may stay behind.
        try {
            BufferedOutputStream(FileOutputStream(file)).use { output -> stream.copyTo(output) }
        } catch (e: Exception) {
            logError(e)
        }
    }

    /**
     * Unzip the archive (zipFilePath) to the given location (destDir).
     */
    fun unzip(zipFilePath: File, destDir: File) {
        ZipFile(zipFilePath).use { zip ->
            val destPath = destDir.canonicalPath + File.separator
            zip.entries().asSequence().forEach { entry ->
                // skip entries whose name would lead outside of destDir
                if (!File(destDir, entry.name).canonicalPath.startsWith(destPath)) return@forEach
                zip.getInputStream(entry).use { input ->
                    if (!entry.isDirectory) {
                        val outFile = File(destDir, entry.name)
                        outFile.parentFile?.mkdirs()
                        copyToFile(input, outFile)
                    } else {
                        File(destDir, entry.name).mkdirs()
                    }
                }
            }
        }
    }
}
