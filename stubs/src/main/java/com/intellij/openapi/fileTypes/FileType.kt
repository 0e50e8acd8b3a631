// Stand-in for the host IDE.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.daemon.clang.format.ClangFormatFileUtils
import org.jetbrains.yaml.YAMLFileType

open class FileType(val language: Language)

object FileTypeRegistry {
  private val C_CPP = FileType(OCLanguage.INSTANCE)
  private val PLAIN_TEXT = FileType(Language("Plain text"))
  private val C_CPP_EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "h", "hh", "hpp", "m", "mm")

  @JvmStatic
  fun getInstance() = this

  fun isFileOfType(file: VirtualFile, type: FileType) = file.fileType == type

  /**
   * Uses a fixed table of names and extensions, while the IDE matches against the patterns of
   * registered file types.
   */
  fun getFileTypeByFileName(name: String): FileType {
    val extension = name.substringAfterLast('.')
    return when {
      name in ClangFormatFileUtils.NAMES || extension == "yaml" || extension == "yml" -> YAMLFileType.YML
      extension in C_CPP_EXTENSIONS -> C_CPP
      else -> PLAIN_TEXT
    }
  }
}
