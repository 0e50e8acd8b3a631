// Stand-in for the host IDE.
package org.jetbrains.yaml

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.FileType

class YAMLFileType private constructor() : FileType(Language("YAML")) {
  companion object {
    @JvmField
    val YML = YAMLFileType()
  }
}
