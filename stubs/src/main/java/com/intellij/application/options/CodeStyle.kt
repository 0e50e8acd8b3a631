// Stand-in for the host IDE.
package com.intellij.application.options

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import com.intellij.psi.codeStyle.modifier.CodeStyleSettingsModifier
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings
import javax.swing.JComponent

object CodeStyle {
  @JvmStatic
  fun getSettings(project: Project) = CodeStyleSettingsManager.getInstance(project).currentSettings

  /** The project's settings as changed, on a transient copy, by the first modifier that reports a change. */
  @JvmStatic
  fun getSettings(file: PsiFile): CodeStyleSettings {
    val settings = getSettings(file.project)
    // Builds a new transient copy on each call and keeps none, while the IDE caches the computed
    // settings for each file.
    return CodeStyleSettingsModifier.EP_NAME.extensionList.firstNotNullOfOrNull { modifier ->
      TransientCodeStyleSettings(file, settings, modifier).takeIf { modifier.modifySettings(it, file) }
    } ?: settings
  }

  @JvmStatic
  fun <T : CustomCodeStyleSettings> getCustomSettings(file: PsiFile, customSettingsClass: Class<T>) = getSettings(file).getCustomSettings(customSettingsClass)
}

interface GeneralCodeStyleOptionsProvider {
  fun createComponent(): JComponent?
  fun isModified(): Boolean
  fun apply()
  fun isModified(settings: CodeStyleSettings): Boolean
  fun apply(settings: CodeStyleSettings)
  fun reset(settings: CodeStyleSettings)
  fun disposeUIResources()

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<GeneralCodeStyleOptionsProvider>("com.intellij.generalCodeStyleOptionsProvider")
  }
}
