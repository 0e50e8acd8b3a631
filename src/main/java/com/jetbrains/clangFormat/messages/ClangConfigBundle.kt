/*
 * Gives access to the localized strings in the ClangConfigBundle resource bundle. message formats
 * the text at once, while messagePointer returns a Supplier that looks up the text only when it is
 * called.
 */
package com.jetbrains.clangFormat.messages

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey
import java.util.function.Supplier
import kotlin.jvm.JvmStatic

/**
 * Used by both the base constructor and the PropertyKey annotations, so keys are checked against
 * the bundle that is loaded.
 */
private const val BUNDLE_NAME: String = "messages.ClangConfigBundle"

object ClangConfigBundle : DynamicBundle(BUNDLE_NAME) {
  @JvmStatic
  @Nls
  fun message(@PropertyKey(resourceBundle = BUNDLE_NAME) key: String, vararg params: Any): String {
    return getMessage(key, *params)
  }

  @Suppress("unused")
  @JvmStatic
  fun messagePointer(@PropertyKey(resourceBundle = BUNDLE_NAME) key: String, vararg params: Any): Supplier<String> {
    return getLazyMessage(key, *params)
  }
}
