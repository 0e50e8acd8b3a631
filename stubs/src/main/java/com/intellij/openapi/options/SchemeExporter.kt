// Stand-in for the host IDE.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.OutputStream

abstract class SchemeExporter<T> {
  @Throws(Exception::class)
  abstract fun exportScheme(project: Project?, scheme: T, outputStream: OutputStream)
  abstract fun getExtension(): String
  open fun getDefaultFileName(schemeName: String) = schemeName
  /**
   * Always the home folder, unlike the IDE, which gives the project's base dir.
   */
  open fun getDefaultDir(project: Project?): VirtualFile = LocalFileSystem.findFileByPath(System.getProperty("user.home"))!!
}
