// Stand-in for the host IDE.
package com.jetbrains.cidr.project.workspace

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** Build-system workspaces; this host has none, so the project's base dir is its root. */
abstract class CidrWorkspace {
  abstract val effectiveContentRoot: VirtualFile?

  companion object {
    @JvmStatic
    fun getInitializedWorkspaces(project: Project) = emptyList<CidrWorkspace>()
  }
}
