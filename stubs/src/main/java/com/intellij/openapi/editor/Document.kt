// Stand-in for the host IDE.
package com.intellij.openapi.editor

import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException

/** A file's text: the file's own until it is changed here, then the unsaved text until saved. */
class Document(val file: VirtualFile) {
  private var unsavedText: String? = null
  val isModified get() = unsavedText != null

  val text: String get() = unsavedText ?: try { VfsUtilCore.loadText(file) } catch (e: IOException) { "" }

  fun setText(text: CharSequence) {
    unsavedText = text.toString()
  }

  fun save() {
    unsavedText?.let { file.setBinaryContent(it.toByteArray()) }
    unsavedText = null
  }
}
