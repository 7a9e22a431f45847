package com.miberen.mapapp

/** Receives the failure of an asynchronous server request. */
interface ErrorReporter {
    enum class ErrorCode {
        OTHER,
    }

    fun onError(errorCode: ErrorCode, message: String?)
}
