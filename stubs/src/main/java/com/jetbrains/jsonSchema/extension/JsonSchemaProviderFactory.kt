// Stand-in for the host IDE.
package com.jetbrains.jsonSchema.extension

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.jsonSchema.impl.JsonSchemaVersion

interface JsonSchemaFileProvider {
  fun isAvailable(file: VirtualFile): Boolean
  fun getName(): String
  fun getPresentableName(): String
  fun getSchemaFile(): VirtualFile?
  fun isUserVisible(): Boolean
  fun getSchemaType(): SchemaType
  fun getSchemaVersion(): JsonSchemaVersion
}

enum class SchemaType { embeddedSchema }

interface JsonSchemaProviderFactory {
  fun getProviders(project: Project): List<JsonSchemaFileProvider>

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<JsonSchemaProviderFactory>("JavaScript.JsonSchema.ProviderFactory")

    /** The resource as an in-memory file, or null when there is no such resource. */
    @JvmStatic
    fun getResourceFile(baseClass: Class<*>, resourcePath: String): VirtualFile? = baseClass.getResourceAsStream(resourcePath)?.use {
      val name = resourcePath.substringAfterLast('/')
      // Here this is an in-memory copy of the resource, while the IDE's factory returns the
      // resource's own file from the virtual file system.
      LightVirtualFile(name, FileTypeRegistry.getFileTypeByFileName(name), String(it.readAllBytes()))
    }
  }
}
