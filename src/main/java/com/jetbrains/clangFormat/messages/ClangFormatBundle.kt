/*
 * Resolves messages by key from the messages.ClangFormatBundle resource bundle and fills in their
 * parameters; @PropertyKey lets the IDE check the keys.
 */
package com.jetbrains.clangFormat.messages

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import kotlin.jvm.JvmStatic

private const val BUNDLE_NAME: String = "messages.ClangFormatBundle"

object ClangFormatBundle : DynamicBundle(BUNDLE_NAME) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE_NAME) key: String, vararg params: Any): String {
    return getMessage(key, *params)
  }
}
