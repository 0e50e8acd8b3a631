// Stand-in for the host IDE.
package com.intellij.ide.util

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent {
  private val values = ConcurrentHashMap<String, String>()

  @JvmOverloads
  fun getBoolean(name: String, defaultValue: Boolean = false) = values[name]?.toBoolean() ?: defaultValue

  /** A value equal to the default is not stored. */
  @JvmOverloads
  fun setValue(name: String, value: Boolean, defaultValue: Boolean = false) {
    if (value == defaultValue) values.remove(name) else values[name] = value.toString()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PropertiesComponent = project.getService(PropertiesComponent::class.java)
  }
}
