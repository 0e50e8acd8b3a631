// Stand-in for the host IDE.
package com.intellij.psi.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.file.impl.FileManager

class PsiManagerEx(project: Project) : PsiManager() {
  val fileManager = FileManager(this, project)

  override fun findFile(file: VirtualFile) = fileManager.findFile(file)
}
