/*
 * Supplies the embedded JSON schema for clang-format YAML configuration files. isAvailable picks
 * which files get it: files that ClangConfigFileUtils recognizes, and in-memory YAML files whose
 * name begins with a localized title. getSchemaFile picks a dark or light schema resource from the
 * current editor scheme. getName and getPresentableName return the same lazily computed string.
 */
package com.jetbrains.clangFormat.language

import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.clangFormat.messages.ClangConfigBundle
import com.jetbrains.jsonSchema.extension.JsonSchemaFileProvider
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.extension.SchemaType
import com.jetbrains.jsonSchema.impl.JsonSchemaVersion
import org.jetbrains.yaml.YAMLFileType

object ClangFormatSchemaProvider : JsonSchemaFileProvider {
  /**
   * Computed once on first use, under a lock, then shared by both name getters.
   */
  private val ourPresentableName by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { CLion._internal.clangFormatConfigSchemaProviderPresentableName }

  override fun isAvailable(file: VirtualFile): Boolean {
    if (ClangConfigFileUtils.isClangFormatConfig(file)) return true

    // In-memory YAML files titled as the actual clang-format configuration also get the schema
    if (file is LightVirtualFile) {
      if (FileTypeRegistry.getInstance().isFileOfType(file, YAMLFileType.YML)) {
        // The title is formatted with an empty argument, and the file name only has to start with
        // it.
        if (file.name.startsWith(ClangConfigBundle.message("cf.title.actual.clang.format", ""))) return true
      }
    }
    return false
  }

  override fun getName(): String = ourPresentableName
  override fun getPresentableName(): String = ourPresentableName
  /**
   * The resource is chosen again on each call, so switching the editor scheme changes which schema
   * is returned.
   */
  override fun getSchemaFile(): VirtualFile? =
    JsonSchemaProviderFactory.getResourceFile(ClangFormatSchemaProvider::class.java, "/schemas/" + if (EditorColorsManager.getInstance().isDarkEditor) "clangformatDark.json" else "clangformat.json")


  override fun isUserVisible(): Boolean = false
  override fun getSchemaType(): SchemaType = SchemaType.embeddedSchema
  override fun getSchemaVersion(): JsonSchemaVersion = JsonSchemaVersion.SCHEMA_7
}
