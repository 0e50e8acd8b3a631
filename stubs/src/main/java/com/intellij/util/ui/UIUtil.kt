// Stand-in for the host IDE.
package com.intellij.util.ui

import javax.swing.BorderFactory

object UIUtil {
  enum class FontSize(val size: Float) { SMALL(11f) }
}

object JBUI {
  object Borders {
    /**
     * Unscaled here, unlike JBUI.
     */
    @JvmStatic
    fun emptyLeft(offset: Int) = BorderFactory.createEmptyBorder(0, offset, 0, 0)
  }
}
