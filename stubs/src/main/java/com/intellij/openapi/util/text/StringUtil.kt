// Stand-in for the host IDE.
package com.intellij.openapi.util.text

object StringUtil {
  @JvmStatic
  fun notNullize(text: String?) = text ?: ""

  @JvmStatic
  fun escapeMnemonics(text: String) = text.replace("_", "__").replace("&", "&&")
}
