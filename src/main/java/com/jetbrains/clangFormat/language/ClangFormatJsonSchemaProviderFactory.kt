/*
 * Supplies JSON schema support with the clang-format schema provider, returning the same single
 * provider for every project.
 */
package com.jetbrains.clangFormat.language

import com.intellij.openapi.project.Project
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory

class ClangFormatJsonSchemaProviderFactory : JsonSchemaProviderFactory {
  override fun getProviders(project: Project): List<ClangFormatSchemaProvider> {
    // The project argument is ignored; the list holds only the shared ClangFormatSchemaProvider
    // object.
    return ContainerUtil.newSmartList(ClangFormatSchemaProvider)
  }
}
