package com.jetbrains.clangFormat.language

import com.jetbrains.clangFormat.messages.ClangConfigBundle

/**
 * Presentable names that ClangFormatSchemaProvider reads, taken from ClangConfigBundle.
 */
object CLion {
  object _internal {
    val clangFormatConfigSchemaProviderPresentableName: String
      get() = ClangConfigBundle.message("cf.schema.provider.name")
  }
}
