// Stand-in for the host IDE.
package com.intellij.application.options.codeStyle

import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.CodeStyleScheme
import com.intellij.psi.codeStyle.CodeStyleSettingsManager

class CodeStyleSchemesModel(project: Project) {
  private val manager = CodeStyleSettingsManager.getInstance(project)
  private var projectScheme = manager.projectScheme
  val selectedScheme get() = manager.currentScheme

  fun isProjectScheme(scheme: CodeStyleScheme) = scheme === projectScheme

  fun copyToProject(scheme: CodeStyleScheme) {
    // Replaces the project scheme object, unlike the IDE, which copies the settings into the
    // existing one.
    projectScheme = CodeStyleScheme("Project", scheme.codeStyleSettings.copy())
  }

  fun apply() {
    manager.projectScheme = projectScheme
  }
}
