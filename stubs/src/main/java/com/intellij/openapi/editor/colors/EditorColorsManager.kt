// Stand-in for the host IDE.
package com.intellij.openapi.editor.colors

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

class EditorColorsScheme(val name: String, val isDark: Boolean)

fun interface EditorColorsListener {
  fun globalSchemeChange(scheme: EditorColorsScheme?)
}

object EditorColorsManager {
  @JvmField
  val TOPIC = Topic("global color scheme changes", EditorColorsListener::class.java)

  /**
   * The scheme starts light and darkness is a stored flag, unlike the IDE, which derives it from
   * the scheme.
   */
  @Volatile
  private var scheme = EditorColorsScheme("light", false)
  val isDarkEditor get() = scheme.isDark

  @JvmStatic
  fun getInstance() = this

  fun setGlobalScheme(scheme: EditorColorsScheme) {
    this.scheme = scheme
    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).globalSchemeChange(scheme)
  }
}
