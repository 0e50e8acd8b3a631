// Stand-in for the host IDE.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
  fun runActivity(project: Project)

  interface DumbAware : StartupActivity
}

interface ProjectActivity {
  suspend fun execute(project: Project)
}
