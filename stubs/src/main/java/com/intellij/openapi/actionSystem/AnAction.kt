// Stand-in for the host IDE.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

abstract class AnAction(val templateText: String) {
  abstract fun actionPerformed(e: AnActionEvent)

  companion object {
    @JvmField
    val EMPTY_ARRAY = arrayOf<AnAction>()
  }
}

/**
 * The project is never null here, unlike the IDE.
 */
class AnActionEvent(val project: Project)
