// Stand-in for the host IDE.
package com.intellij.ui

import javax.swing.BorderFactory

object IdeBorderFactory {
  @JvmStatic
  fun createTitledBorder(title: String, hasIndent: Boolean) = BorderFactory.createTitledBorder(title)
}
