// Stand-in for the host IDE.
package com.intellij.psi.search

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class ProjectScope private constructor(private val root: Path) {
  /**
   * Matches by path under the base dir, unlike the IDE, which uses project content.
   */
  fun contains(file: VirtualFile) = file.isInLocalFileSystem && file.toNioPath().startsWith(root)

  companion object {
    @JvmStatic
    fun getProjectScope(project: Project) = ProjectScope(Path.of(project.basePath))
  }
}
