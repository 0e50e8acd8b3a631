// Stand-in for the host IDE.
package com.intellij.ide.scratch

import com.intellij.openapi.vfs.VirtualFile

object ScratchUtil {
  /** Scratch files live in the IDE's scratches folder. */
  @JvmStatic
  fun isScratch(file: VirtualFile) = "/scratches/" in file.path
}
