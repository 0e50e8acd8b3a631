// Stand-in for the host IDE.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import com.intellij.util.ui.UIUtil
import java.awt.GridLayout
import javax.swing.JOptionPane
import javax.swing.JTextPane

class MessageDialogBuilder private constructor(private val title: String, private val message: String) {
  /** Messages.YES, NO or CANCEL; closing the dialog cancels it. */
  fun show(project: Project?): Int = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_CANCEL_OPTION)
    .let { if (it == JOptionPane.CLOSED_OPTION) Messages.CANCEL else it }

  companion object {
    @JvmStatic
    fun yesNoCancel(title: String, message: String) = MessageDialogBuilder(title, message)
  }
}

object Messages {
  const val YES = JOptionPane.YES_OPTION
  const val NO = JOptionPane.NO_OPTION
  const val CANCEL = JOptionPane.CANCEL_OPTION

  @JvmStatic
  fun configureMessagePaneUi(messageComponent: JTextPane, message: String, fontSize: UIUtil.FontSize) {
    messageComponent.isEditable = false
    messageComponent.text = message
    messageComponent.font = messageComponent.font.deriveFont(fontSize.size)
  }
}

/**
 * Gives every row the same height, unlike the IDE's vertical flow layout, which keeps each
 * component's preferred height.
 */
class VerticalFlowLayout : GridLayout(0, 1)
