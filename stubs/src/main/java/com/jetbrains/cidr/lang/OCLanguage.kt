// Stand-in for the host IDE.
package com.jetbrains.cidr.lang

import com.intellij.lang.Language

class OCLanguage private constructor() : Language("C/C++") {
  companion object {
    @JvmField
    val INSTANCE = OCLanguage()
  }
}
