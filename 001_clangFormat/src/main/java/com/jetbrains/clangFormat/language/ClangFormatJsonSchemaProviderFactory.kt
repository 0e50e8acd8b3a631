package com.jetbrains.clangFormat.language

import com.intellij.openapi.project.Project
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory

class ClangFormatJsonSchemaProviderFactory : JsonSchemaProviderFactory {
    override fun getProviders(project: Project): List<ClangFormatSchemaProvider> {
        // Every project receives the same singleton provider instance.
        return listOf(ClangFormatSchemaProvider)
    }
}
