// Stand-in for the host IDE.
package com.intellij

import java.text.MessageFormat
import java.util.ResourceBundle
import java.util.function.Supplier

open class DynamicBundle(private val bundleName: String) {
  /**
   * Formats with MessageFormat even without params; the IDE's bundles format only when params are
   * given.
   */
  fun getMessage(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(bundleName).getString(key), *params)

  fun getLazyMessage(key: String, vararg params: Any): Supplier<String> = Supplier { getMessage(key, *params) }
}
