// Stand-in for the host IDE.
package com.intellij.openapi.wm

import com.intellij.psi.codeStyle.statusbar.CodeStyleStatusBarWidget
import javax.swing.JComponent

interface StatusBarWidget

interface CustomStatusBarWidget : StatusBarWidget {
  val component: JComponent
}

class StatusBar {
  /**
   * Always holds the code style widget, not only the widgets that are installed.
   */
  private val widgets = mapOf(CodeStyleStatusBarWidget.WIDGET_ID to CodeStyleStatusBarWidget())

  fun getWidget(id: String): StatusBarWidget? = widgets[id]
}

class IdeFrame {
  val statusBar = StatusBar()
}
