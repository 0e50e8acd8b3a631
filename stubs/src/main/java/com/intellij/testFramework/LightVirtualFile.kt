// Stand-in for the host IDE.
package com.intellij.testFramework

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException

/** A file that lives in memory only. */
class LightVirtualFile(override val name: String, override val fileType: FileType, text: CharSequence) : VirtualFile(null) {
  private var content = text.toString()
  var isWritable = true
  override val path get() = "/$name"
  override val parent: VirtualFile? get() = null
  override val isDirectory get() = false
  override val isInLocalFileSystem get() = false

  override fun contentsToByteArray() = content.toByteArray()

  override fun setBinaryContent(content: ByteArray) {
    if (!isWritable) throw IOException("$name is read-only")
    this.content = String(content)
  }
}
