// Stand-in for the host IDE.
package com.intellij.ui.components

import javax.swing.JCheckBox

class JBCheckBox(text: String) : JCheckBox(text)
