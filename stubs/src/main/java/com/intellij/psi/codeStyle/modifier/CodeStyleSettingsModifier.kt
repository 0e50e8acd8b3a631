// Stand-in for the host IDE.
package com.intellij.psi.codeStyle.modifier

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import java.util.function.Consumer

interface CodeStyleStatusBarUIContributor {
  fun areActionsAvailable(file: VirtualFile): Boolean
  fun getActions(file: PsiFile): Array<AnAction>?
  fun getActionGroupTitle(): String?
  fun getStatusText(psiFile: PsiFile?): String
  fun createDisableAction(project: Project): AnAction?
  fun getHint(): String?
  fun isShowFileIndentOptionsEnabled(): Boolean
}

interface CodeStyleSettingsModifier {
  fun modifySettings(settings: TransientCodeStyleSettings, file: PsiFile): Boolean
  fun getStatusBarUiContributor(transientSettings: TransientCodeStyleSettings): CodeStyleStatusBarUIContributor?
  fun getName(): String
  fun mayOverrideSettingsOf(project: Project): Boolean
  fun getDisablingFunction(project: Project): Consumer<CodeStyleSettings>?

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<CodeStyleSettingsModifier>("com.intellij.codeStyleSettingsModifier")
  }
}

/** A file's copy of the settings, for a modifier to change. */
class TransientCodeStyleSettings(val psiFile: PsiFile, baseSettings: CodeStyleSettings, val modifier: CodeStyleSettingsModifier) : CodeStyleSettings() {
  init {
    copyFrom(baseSettings)
  }

  /** A file's settings are made afresh on every request, so nothing waits on the tracker. */
  fun addDependency(tracker: ModificationTracker) {}
}
