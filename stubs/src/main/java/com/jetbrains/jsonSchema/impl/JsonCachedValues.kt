// Stand-in for the host IDE.
package com.jetbrains.jsonSchema.impl

import com.intellij.openapi.util.Key

enum class JsonSchemaVersion { SCHEMA_7 }

object JsonCachedValues {
  /** The schema loaded for a file, kept on its PSI. */
  @JvmField
  val OBJECT_FOR_FILE_KEY = Key.create<Any>("JsonSchemaObjectForFile")
}
