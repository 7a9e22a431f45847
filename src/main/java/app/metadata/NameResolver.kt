/*
 * Extension helpers turning a NameResolver index into a ClassId or Name through its string
 * lookups.
 */
package app.metadata

import names.ClassId
import names.Name
import app.metadata.NameResolver

internal fun NameResolver.getClassId(index: Int): ClassId = ClassId.fromString(getQualifiedClassName(index), isLocalClassName(index))

internal fun NameResolver.getName(index: Int): Name = Name.guessByFirstCharacter(getString(index))
