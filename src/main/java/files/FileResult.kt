package files

/** A document that an export wrote to a file, handed to [com.miberen.mapapp.FileCallbackHolder.Callback]. */
interface FileResult
