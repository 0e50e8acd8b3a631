package com.jetbrains.clangFormat

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

/**
 * Project service holding the project's coroutine scope, which ends when the project closes.
 */
class ClangFormatCoroutineScope(val coroutineScope: CoroutineScope) {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): ClangFormatCoroutineScope = project.getService(ClangFormatCoroutineScope::class.java)
  }
}
