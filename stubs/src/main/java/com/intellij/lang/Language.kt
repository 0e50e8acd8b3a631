// Stand-in for the host IDE.
package com.intellij.lang

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

/**
 * Unlike the IDE, this does not reject a duplicate language name.
 */
open class Language(val displayName: String)

interface CustomAutoFormatSyntaxErrorsVerifier {
  fun isApplicable(context: PsiElement): Boolean
  fun checkValid(context: PsiElement): Boolean

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<CustomAutoFormatSyntaxErrorsVerifier>("com.intellij.autoFormatSyntaxErrorsVerifier")
  }
}
