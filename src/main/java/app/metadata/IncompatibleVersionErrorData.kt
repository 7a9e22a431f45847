/*
 * Bundles four same-typed versions with the file path and class id.
 */
package app.metadata

import names.ClassId

data class IncompatibleVersionErrorData<T>(
    val actualVersion: T,
    val compilerVersion: T,
    val languageVersion: T,
    val expectedVersion: T,
    val filePath: String,
    val classId: ClassId
)
