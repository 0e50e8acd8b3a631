// Stand-in for the host IDE.
package com.intellij.codeInsight.documentation

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class DocumentationComponent(val element: PsiElement?)

/** The project's quick documentation; showing or refreshing it prints the documented file. */
class DocumentationManager {
  var component: DocumentationComponent? = null
    private set

  fun showJavaDocInfo(element: PsiElement) {
    component = DocumentationComponent(element)
    // Only prints the file name, where the IDE shows the documentation in a popup or tool window.
    println("[documentation] shown ${element.containingFile.name}")
  }

  fun updateToolwindowContext() {
    component?.element?.let { println("[documentation] refreshed ${it.containingFile.name}") }
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DocumentationManager = project.getService(DocumentationManager::class.java)
  }
}

object QuickDocUtil {
  @JvmStatic
  fun getActiveDocComponent(project: Project) = DocumentationManager.getInstance(project).component
}
