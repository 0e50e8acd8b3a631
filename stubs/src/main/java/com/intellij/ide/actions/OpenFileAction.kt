// Stand-in for the host IDE.
package com.intellij.ide.actions

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

object OpenFileAction {
  @JvmStatic
  fun openFile(file: VirtualFile, project: Project) = FileEditorManager.getInstance(project).openFile(file)
}
