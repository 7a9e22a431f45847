package com.miberen.mapapp

class MessageLog {
    /**
     * Get the title/subject.
     */
    var title: String? = null
        private set
    private val warnings = ArrayList<String>()
    private val errors = ArrayList<String>()
    private val extras = HashMap<Any, Any>()

    /**
     * Add an error to the log (and set the title/subject).
     */
    fun addError(title: String, errMsg: String) {
        // Every added error or warning overwrites the title, so the last call wins.
        this.title = title
        errors.add(errMsg)
    }

    /**
     * Add a warning to the log (and set the title/subject).
     */
    fun addWarning(title: String, warnMsg: String) {
        this.title = title
        warnings.add(warnMsg)
    }

    /**
     * Get a simple text-version of a report.
     */
    fun getReport(): String {
        val report = StringBuilder()

        // Errors are always listed before warnings, whatever order they were added in. Each entry
        // ends with a newline, and an empty log gives "".
        if (errors.isNotEmpty()) {
            for (e in errors) {
                report.append("Error: ")
                report.append(e)
                report.append("\n")
            }
        }

        if (warnings.isNotEmpty()) {
            for (w in warnings) {
                report.append("Warning: ")
                report.append(w)
                report.append("\n")
            }
        }

        return report.toString()
    }

    fun hasErrors(): Boolean {
        return errors.isNotEmpty()
    }

    fun hasIssues(): Boolean {
        // True if there is at least one warning or error.
        return warnings.isNotEmpty() || errors.isNotEmpty()
    }

    companion object
}
