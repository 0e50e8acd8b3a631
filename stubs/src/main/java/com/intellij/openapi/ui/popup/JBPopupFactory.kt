// Stand-in for the host IDE.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import javax.swing.JComponent
import javax.swing.JLabel

object JBPopupFactory {
  @JvmStatic
  fun getInstance() = this

  fun createBalloonBuilder(content: JComponent) = BalloonBuilder(content)
}

/** Placement and hiding options have no effect on a balloon that is printed. */
class BalloonBuilder internal constructor(private val content: JComponent) {
  fun setCalloutShift(length: Int) = this
  fun setDisposable(anchor: Disposable) = this
  fun setHideOnClickOutside(hide: Boolean) = this
  fun createBalloon() = Balloon(content)
}

class Balloon internal constructor(private val content: JComponent) {
  fun showInCenterOf(component: JComponent) = println("[balloon] ${(content as JLabel).text}")
}
