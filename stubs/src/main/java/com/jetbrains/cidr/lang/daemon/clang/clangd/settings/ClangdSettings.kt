// Stand-in for the host IDE.
package com.jetbrains.cidr.lang.daemon.clang.clangd.settings

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/**
 * Plain fields here, unlike the IDE's persisted settings.
 */
class ClangdSettings {
  @Volatile
  var isClangdEnabled = true

  @Volatile
  var isFormatViaClangd = false

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ClangdSettings = project.getService(ClangdSettings::class.java)
  }
}

fun interface ClangdSettingsListener {
  fun onClangdOnChanged(value: Boolean)

  companion object {
    @JvmField
    val TOPIC = Topic("clangd settings", ClangdSettingsListener::class.java)

    @JvmField
    val TOPIC_UI = Topic("clangd settings page", ClangdSettingsListener::class.java)
  }
}
