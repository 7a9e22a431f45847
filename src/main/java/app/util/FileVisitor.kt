package app.util

/** Receives each file of a walk over a directory tree; a cancelled visitor stops the walk. */
interface FileVisitor<T> {
    fun isCancelled(): Boolean
    fun visit(t: T)

    /** A visitor that is never cancelled. */
    abstract class Base<T> : FileVisitor<T> {
        override fun isCancelled() = false
    }
}

/** Progress of a recursive delete, counted in files. */
interface DeleteProgress {
    fun isCancelled(): Boolean
    fun onProgress(deleted: Int, total: Int)
}
