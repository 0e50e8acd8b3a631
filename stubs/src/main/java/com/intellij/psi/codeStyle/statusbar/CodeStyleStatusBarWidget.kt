// Stand-in for the host IDE.
package com.intellij.psi.codeStyle.statusbar

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.psi.PsiFile
import javax.swing.JLabel

class CodeStyleStatusBarWidget : CustomStatusBarWidget {
  override val component = JLabel()

  companion object {
    const val WIDGET_ID = "CodeStyleStatusBarWidget"
  }
}

/**
 * The action only prints the settings path, unlike the IDE, which opens the Code Style settings.
 */
object CodeStyleStatusBarWidgetFactory {
  /** Opens the code style settings of the file's language. */
  @JvmStatic
  fun createDefaultIndentConfigureAction(file: PsiFile): AnAction = file.language.displayName.let { language ->
    DumbAwareAction.create("Configure Indents for $language...") { println("[settings] Code Style | $language") }
  }
}
