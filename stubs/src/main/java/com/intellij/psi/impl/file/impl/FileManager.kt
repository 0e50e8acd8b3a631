// Stand-in for the host IDE.
package com.intellij.psi.impl.file.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.yaml.YAMLFileType
import org.jetbrains.yaml.psi.YAMLFile
import java.util.concurrent.ConcurrentHashMap

/** One PSI file a file: YAML files get a key-value tree. */
class FileManager(private val manager: PsiManager, private val project: Project) {
  private val files = ConcurrentHashMap<VirtualFile, PsiFile>()

  fun findFile(file: VirtualFile) = if (file.isDirectory) null else files.getOrPut(file) {
    if (file.fileType == YAMLFileType.YML) YAMLFile(manager, project, file) else PsiFile(manager, project, file)
  }

  fun getCachedPsiFile(file: VirtualFile) = files[file]
}
