// Stand-in for the host IDE.
package com.intellij.openapi.util.registry

import com.intellij.openapi.extensions.ExtensionPointName

object Registry {
  /** The key's value: a system property of the same name, else the default that plugin.xml gives. */
  @JvmStatic
  fun `is`(key: String): Boolean {
    val registryKey = ExtensionPointName.create<Map<String, String>>("com.intellij.registryKey").extensionList.first { it["key"] == key }
    return System.getProperty(key, registryKey["defaultValue"]).toBoolean()
  }
}
