/*
 * Collects static helpers that resolve content and document URIs to names, sizes and file-system
 * paths, handle file names and extensions, copy, zip and export files, and walk, count and delete
 * directory trees. The URI helpers query the ContentResolver for OpenableColumns or the MediaStore
 * data column, and fall back to parsing the URI path when the query gives nothing. Tree operations
 * go through traverse, which walks depth first and hands entries to a FileVisitor. countFiles uses
 * that walk so that deleteWithProgress can report progress against a known total. The object holds
 * one mutable field, deletedCount, which deleteWithProgress resets before each run.
 */
package app.util

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FileUtils {

    /**
     * Visitor that adds one for each visit call; countFiles runs it through traverse and reads the
     * total afterwards.
     */
    private class FileCounter : FileVisitor.Base<File>() {
        private var count = 0

        override fun visit(t: File) {
            count++
        }

        fun getCount(): Int = count
    }

    /**
     * Characters that isValidFileName rejects and sanitizeFileName strips: path separators,
     * control characters such as newline, tab and NUL, and wildcard or shell symbols.
     */
    private val INVALID_CHARS = charArrayOf('/', '\n', '\r', '\t', '\u0000', '`', '?', '*', '\\', '<', '>', '|', '\"', ':');

    // Returns the extension of the display name, or of the URI path if there is none.
    fun getFileNameFromUri(ctx: Context, uri: Uri): String? {
        // Only the display name column is requested; a null cursor or an empty result makes the
        // method take the extension from the URI path instead.
        val cursor = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use { c ->
            if (c.moveToFirst())
                return getExtension(c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)))
        }
        return getExtension(uri.path)
    }

    /**
     * Returns the part of the last path segment after its last '/'.
     */
    private fun getLastPathName(u: Uri): String? {
        var lastSegment = u.lastPathSegment
        if (!lastSegment.isNullOrBlank()) {
            lastSegment = u.lastPathSegment ?: return null
            // A last segment such as "primary:Download/a.txt" yields "a.txt".
            val index = lastSegment.lastIndexOf('/')
            if (index != -1)
                // A segment ending in '/' leaves an empty tail, which the blank check below turns
                // into null.
                lastSegment = lastSegment.substring(index + 1)
            if (lastSegment.isNotBlank())
                return lastSegment
        }
        return null
    }

    fun getFileInfo(ctx: Context, uri: Uri): FileInfo? {
        try {
            // Name and size are read from the same row; an exception from the query itself is
            // caught by the outer handler.
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
                if (it.moveToFirst()) {
                    try {
                        val fName = it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                        val fSize = it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))
                        // A null display name throws here and is handled by the inner catch, so
                        // the method returns null rather than a FileInfo without a name.
                        return FileInfo(fName!!, fSize)
                    } catch (e: Exception) {
                        e.handled()
                    }
                }
            }
        } catch (e: Exception) {
            e.handled()
        }
        return null
    }

    fun getDisplayName(ctx: Context, uri: Uri): String? {
        var fName: String? = null
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // No row leaves the name null; a missing column is passed to handled and also gives
            // null.
            fName = if (it.moveToFirst()) {
                try {
                    it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
                } catch (e: Exception) {
                    e.handled()
                    null
                }
            } else null
        }
        // A null or blank provider name falls back to the URI's last path segment, which can
        // itself be null.
        if (fName.isNullOrBlank()) {
            fName = getLastPathName(uri)
        }
        return fName
    }

    fun getLastSegment(fileName: String): String {
        // Splits on both forward and back slashes, so "a/b\\c.txt" gives "c.txt"; a name ending in
        // a separator gives an empty string.
        val pathParts = fileName.split("/", "\\")
        return if (pathParts.isEmpty()) fileName else pathParts[pathParts.size - 1]
    }

    // Returns the file for the URI path (after a "/raw:" prefix, if present) if it exists.
    fun getFileFromUri(uri: Uri?): File? {
        if (uri == null) return null
        // A URI without a path throws here because of the non-null assertion.
        var path = uri.path!!
        val rawIndex = path.indexOf("/raw:")
        if (rawIndex != -1)
            // Five is the length of "/raw:", so "/document/raw:/storage/x.pdf" becomes
            // "/storage/x.pdf".
            path = path.substring(rawIndex + 5)
        val file = File(path)
        return if (file.exists()) file else null
    }

    /**
     * File.listFiles returns null when startDir is not a directory or cannot be read; both helpers
     * turn that into an empty array.
     */
    fun listFiles(startDir: File): Array<File> = startDir.listFiles(FILE_FILTER) ?: emptyArray()
    fun listDirectories(startDir: File): Array<File> = startDir.listFiles(DIRECTORY_FILTER) ?: emptyArray()

    private val DIRECTORY_FILTER: FileFilter = FileFilter { it.isDirectory }

    private val FILE_FILTER: FileFilter = FileFilter { !it.isDirectory }

    /**
     * Read the URI
     *
     * @param context The context.
     * @param uri     The Uri to query.
     */
    private fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        // Only the MediaStore data column is requested; the selection narrows the query to one row
        // for media documents, and a null cursor returns null at once.
        var cursor: Cursor? = context.contentResolver.query(uri, arrayOf(MediaStore.Files.FileColumns.DATA), selection, selectionArgs, null)
                ?: return null

        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    // Only the first row is read; a missing column is handled, and the method
                    // falls through to null after the finally block closes the cursor.
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))
                } catch (e: Exception) {
                    e.handled()
                }
            }
        } finally {
            cursor?.close()
        }
        return null
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is ExternalStorageProvider.
     */
    private fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    private fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    private fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }

    /**
     * Get a file path from a Uri. This will get the the path for Storage Access
     * Framework Documents, as well as the _data field for the MediaStore and
     * other file-based ContentProviders.
     *
     * @param context The context.
     * @param uri     The Uri to query.
     */
    fun getFilePath(context: Context, uri: Uri): String? {

        // True for URIs served by a DocumentsProvider; any other URI skips to the scheme checks
        // below.
        val isKitKat = DocumentsContract.isDocumentUri(context, uri)

        // DocumentProvider
        if (isKitKat) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // A document id such as "primary:Download/a.txt" splits into the volume type and
                // the path relative to that volume.
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                // Only the primary volume is mapped, to the external storage directory plus the
                // relative part; any other volume falls through to null.
                if ("primary".equals(type, ignoreCase = true)) {
                    return Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                }
            } else if (isDownloadsDocument(uri)) {// DownloadsProvider
                // The document id is parsed as a Long, so a non-numeric id throws
                // NumberFormatException.
                val id = DocumentsContract.getDocumentId(uri)
                val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), java.lang.Long.valueOf(id))

                return getDataColumn(context, contentUri, null, null)
            } else if (isMediaDocument(uri)) {// MediaProvider
                val docId = DocumentsContract.getDocumentId(uri)
                val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val type = split[0]

                var contentUri: Uri? = null
                // The id prefix picks the MediaStore collection; any other type leaves contentUri
                // null, and the method returns null.
                when (type) {
                    "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                }
                return contentUri?.let {
                    val selection = "_id=?"
                    // The part after ':' is the row id for the _id selection; for example,
                    // "image:42" queries row 42 of the images collection.
                    val selectionArgs = arrayOf(split[1])
                    getDataColumn(context, it, selection, selectionArgs)
                }
            }
        } else 
        if ("content".equals(uri.scheme!!, ignoreCase = true)) {// MediaStore (and general)
            return getDataColumn(context, uri, null, null)
        } else if ("file".equals(uri.scheme!!, ignoreCase = true)) {// File
            return uri.path
        }

        return null
    }

    /**
     * Check if a file is a valid filename for most filesystems.
     *
     * @param fileName The filename to check.
     * @return true if the file name is valid; false if it contains invalid characters.
     */
    private fun isValidFileName(fileName: String): Boolean {

        // Check for invalid characters.
        INVALID_CHARS.forEach {
            // An empty name contains none of the characters and so counts as valid.
            if (fileName.contains(it))
                return false
        }

        return true
    }


    // Removes all invalid characters from the file name.
    fun sanitizeFileName(fileName: String): String {
        // Names that already pass the check come back unchanged; otherwise "a:b?.txt", for
        // example, becomes "ab.txt".
        if (!isValidFileName(fileName)) {
            var sanitized = fileName
            for (c in INVALID_CHARS) {
                sanitized = sanitized.replace(c.toString(), "")
            }
            return sanitized
        }
        return fileName
    }

    fun getFileExtension(file: File): String? = getExtension(file.name)

    // Returns the text after the last '.', an empty string if the name ends with '.', or null if there is no '.'.
    fun getExtension(fileName: String?): String? {
        if (fileName == null) return null
        val dotIndex = fileName.lastIndexOf('.')
        if (dotIndex == -1) return null
        return if (dotIndex == fileName.length - 1) "" else fileName.substring(dotIndex + 1)
    }

    private fun replaceExtensionInPath(p: String, ext: String): String {
        val ep = getExtension(p)
        // The dot is kept and only the text after it is swapped, so "/x/a.txt" with ext "md" gives
        // "/x/a.md"; ext is appended as given, and a path without a dot is returned unchanged.
        return if (ep == null) p else p.substring(0, p.length - ep.length) + ext
    }


    fun changeExtension(file: File, nExt: String): String {
        // The extension is looked up on the absolute path, not only on the file name.
        return replaceExtensionInPath(file.absolutePath, nExt)
    }

    fun isWritable(dir: File): Boolean {
        // canWrite is only the first gate; true also requires that a temporary file is actually
        // created in dir, and an IOException from that attempt gives false.
        if (!dir.canWrite()) {
            return false
        } else {
            var writable = false
            try {
                val tmp = File.createTempFile(".writetest", null, dir)
                if (tmp.exists()) {
                    tmp.delete()
                }
                writable = true
            } catch (e: IOException) {
                e.handled()
            }
            return writable
        }
    }


    /**
     * Creates any missing parent directories of fName under fRoot but never the file itself; with
     * markAsInvisible set, newly made directories get a .nomedia file.
     */
    fun getOrCreateFile(fRoot: File, fName: String, markAsInvisible: Boolean): File {
        val f = File(fRoot, fName)
        val parent = f.parentFile
        if (parent != null && !parent.exists()) {
            createDirectories(fRoot, fName, markAsInvisible)
        }
        return f
    }

    @Throws(FileNotFoundException::class)
    fun addToZip(zOut: ZipOutputStream, file: File, parentPath: String? = null, level: Int = 8) {
        FileInputStream(file).use { input ->
            zOut.putNextEntry(ZipEntry(if (parentPath == null) file.name else parentPath + "/" + file.name))
            input.copyTo(zOut)
            zOut.closeEntry()
        }
    }

    fun copyFile(src: File, dest: File) {
        // Both streams are opened here and closed by copyStream; an existing dest is truncated
        // when FileOutputStream opens it.
        copyStream(FileInputStream(src), FileOutputStream(dest))
    }


    /**
     * Copies with one channel transfer from position 0 for the source size, then closes both
     * channels and both streams even if the transfer throws, so callers must not reuse src or
     * dest.
     */
    fun copyStream(src: FileInputStream, dest: FileOutputStream) {
        var inChannel: FileChannel? = null
        var outChannel: FileChannel? = null
        try {
            inChannel = src.channel
            outChannel = dest.channel
            inChannel?.transferTo(0, inChannel.size(), outChannel)
        } finally {
            inChannel?.close()
            outChannel?.close()
            src.close()
            dest.close()
        }
    }

    @Throws(FileNotFoundException::class)
    fun copyStreamToFile(inStream: InputStream, destFile: File) {
        // Both streams are closed when the copy ends or fails; destFile is created or truncated.
        inStream.use { input ->
            destFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    @Suppress("SameParameterValue")
    fun createDirectories(root: File, fPath: String, markAsInvisible: Boolean): Int {
        //Create new sub-directories one by one, the last one is the file itself.
        val parts = fPath.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val subRelPath = StringBuilder()
        // Counts only the directories this call actually created; directories that already exist
        // add nothing.
        var result = 0
        try {
            for (i in 0..parts.size - 2) {
                subRelPath.append(parts[i])
                val f = File(root, subRelPath.toString())
                if (!f.exists()) {
                    val madeDir = f.mkdir()
                    if (madeDir) {
                        result++
                        if (markAsInvisible) {
                            try {
                                val noMedia = File(f, ".nomedia")
                                if (!noMedia.exists())
                                    noMedia.createNewFile()
                            } catch (e: IOException) {
                                e.handled()
                            }
                        }
                    }
                }
                subRelPath.append("/")
            }
        } catch (e: Exception) {
            // Any other exception ends the loop early, and the count reached so far is returned.
            e.handled()
        }
        return result
    }

    private fun saveToDownloads(ctx: Context, file: File, fPath: String) {
        // Called only from exportToDownloads on Q and later; the file lands in Downloads/fPath on
        // the primary external volume.
        val collection: Uri = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        // Create a new Media file record.
        val newMediaFile = ContentValues().apply {
            // Provide file name.
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            // Place the file in a sub-directory of Downloads.
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + fPath)
            // The record is inserted as pending, so it stays hidden from other apps until its
            // bytes are written and the flag is cleared below.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }

        val contentResolver = ctx.contentResolver
        // A null insert result skips both the write and the flag update.
        val publishedContentUri: Uri? = contentResolver.insert(collection, newMediaFile)

        // The whole file is read into memory with readBytes before it is written.
        publishedContentUri?.let {
            // Open a stream to write to the file in MediaStore Storage.
            contentResolver.openFileDescriptor(it, "w").use { pfd ->
                ParcelFileDescriptor.AutoCloseOutputStream(pfd).write(file.readBytes())
            }
            // Clear the pending flag so that the file becomes available to the user immediately.
            newMediaFile.clear()
            // The update carries only IS_PENDING, so the name and path set at insert stay as they
            // were.
            newMediaFile.put(MediaStore.Downloads.IS_PENDING, 0)
            contentResolver.update(it, newMediaFile, null, null)
        }
    }

    @Suppress("DEPRECATION")
    private fun copyToDownloads(file: File) {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        FileUtils.copyFileToDirectory(file, downloads)
    }

    fun exportToDownloads(ctx: Context, file: File, fPath: String) {
        // Before Q, the file is copied straight into the top of the public Downloads directory, so
        // fPath is used only on Q and later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            copyToDownloads(file)
        else saveToDownloads(ctx, file, fPath)
    }

    fun copyFileToDirectory(src: File, destDir: File): File {
        // Throws IllegalArgumentException when destDir is missing or is not a directory; the copy
        // keeps src's name and replaces any file of that name.
        require(destDir.isDirectory && destDir.exists()) { "destDir must be a directory and exist" }
        val result = File(destDir, src.name)
        copyFile(src, result)
        return result
    }

    fun traverse(file: File?, c: FileVisitor<File>) {
        // Depth-first walk: non-directory children go to visit and subdirectories are recursed
        // into; a null, non-directory or unreadable start does nothing.
        if (file != null && file.isDirectory) {
            val children = file.listFiles()
            if (children != null && children.isNotEmpty()) {
                children.forEach {
                    // Cancellation is checked before each child, and each level of the recursion
                    // returns on its next check.
                    if (c.isCancelled())
                        return
                    else if (!it.isDirectory || c.isCancelled())
                        c.visit(it)
                    else
                        traverse(it, c)
                }
            }
        }
    }

    /**
     * Counts the entries traverse visits under file; a null or non-directory argument gives 0.
     */
    private fun countFiles(file: File?): Int {
        if (file != null && file.isDirectory) {
            val cc = FileCounter()
            traverse(file, cc)
            return cc.getCount()
        }
        return 0
    }

    fun deleteWithProgress(file: File?, listener: DeleteProgress?) {
        if (file != null && file.isDirectory) {
            // Without a listener the tree is deleted without counting it first.
            if (listener == null) {
                deleteRecursively(file)
                return
            }
            // The tree is walked once before deleting, so progress can be reported as deleted out
            // of total.
            val totalFiles = countFiles(file)
            // deletedCount lives on the singleton and is shared by every run, so it is reset here
            // before each one.
            deletedCount = 0
            deleteContentsWithProgress(file, listener!!, totalFiles)
        }
    }

    private var deletedCount = 0
    private fun deleteContentsWithProgress(file: File, listener: DeleteProgress, totalCount: Int) {
        // Cancellation is checked only on entering a directory; a cancelled directory returns
        // before its own delete, so it stays, and so do its now non-empty parents.
        if (listener.isCancelled()) return
        file.listFiles()?.forEach {
            if (it.isDirectory) {
                deleteContentsWithProgress(it, listener, totalCount)
            } else {
                it.delete()
                // The counter is incremented before the callback, so the first report is (1,
                // total).
                listener.onProgress(++deletedCount, totalCount)
            }
        }
        file.delete()
    }

    // Deletes a directory together with everything in it.
    fun deleteRecursively(f: File?) {
        if (f != null && f.isDirectory) {
            // A directory that cannot be listed is left in place.
            val children = f.listFiles() ?: return
            children.forEach {
                if (it.isDirectory)
                    deleteRecursively(it)
                else it.delete()
            }
            // Children go first because File.delete does not remove a non-empty directory.
            f.delete()
        }
    }

    fun roundUpToMultiple(num: Long, multipleOf: Long): Long {
        // Integer division plus one moves up a step even from an exact multiple: 10 and 4 give 12,
        // and 8 and 4 also give 12; a zero multipleOf throws ArithmeticException.
        val iVal = (num / multipleOf).toInt() + 1
        return iVal * multipleOf
    }

    /**
     * Get the number of bytes available on the filesystem rooted at the given path
     */
    private fun getAvailableBytes2(root: String): Long {
        return StatFs(root).availableBytes
    }

    fun getFreeSpace(cacheRoot: File?): Long {
        // A null root reports no free space rather than throwing.
        return if (cacheRoot == null) {
            0L
        } else {
            FileUtils.getAvailableBytes2(cacheRoot.absolutePath)
        }
    }

    /**
     * Get the size of a cache block for the file system rooted at the given File
     */
    fun getBlockSize(cacheRoot: File?): Long {
        // A null root throws IllegalArgumentException, while a path that StatFs rejects with that
        // same exception falls back to 8192.
        if (cacheRoot == null) {
            throw IllegalArgumentException("Cache root must not be null")
        } else {
            return try {
                val statFs = StatFs(cacheRoot.absolutePath)
                statFs.blockSizeLong.toInt().toLong()
            } catch (e: IllegalArgumentException) {
                e.handled()
                8192L
            }
        }
    }

    /**
     * Display name and byte size, as read by getFileInfo.
     */
    data class FileInfo(val name: String, val size: Long)

    /**
     * Alias of deleteRecursively, with the same handling of null and non-directory input.
     */
    fun deleteRecursive(f: File?) = deleteRecursively(f)

    /**
     * Alias of copyFile; both streams are closed when it is done.
     */
    fun copy(src: File, dest: File) = copyFile(src, dest)

    /** A file named [name] in the app's cache directory (it may not exist yet). */
    fun getTempFile(ctx: Context, name: String): File = File(ctx.cacheDir, name)

    /** A usable storage root: it exists or can be created, and is a writable directory. */
    fun isValidRoot(root: File?): Boolean {
        if (root == null) return false
        /**
         * The result of mkdirs is not checked; the isDirectory and canWrite tests alone decide the
         * answer.
         */
        if (!root.exists()) root.mkdirs()
        return root.isDirectory && root.canWrite()
    }

    /** True when a file can be created and deleted in [dir] without further permissions. */
    fun isAccessible(dir: File?): Boolean {
        // A null or non-directory argument is rejected before any probe; after that, only whether
        // createTempFile succeeds decides the result, since the delete result is not checked.
        if (dir == null || !dir.isDirectory) return false
        return try {
            val probe = File.createTempFile("probe", null, dir)
            probe.delete()
            true
        } catch (e: IOException) {
            e.handled()
            false
        } catch (e: SecurityException) {
            e.handled()
            false
        }
    }

}
