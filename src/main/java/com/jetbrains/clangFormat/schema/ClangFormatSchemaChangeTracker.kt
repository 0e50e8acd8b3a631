/*
 * Runs once per project at startup and subscribes to color-scheme changes for as long as the
 * plugin's project coroutine scope lives. On each change it walks the open editors, finds files
 * recognized as clang-format configs and clears the JSON object cached on their PSI. If quick
 * documentation is showing an element from one of those files, that view is refreshed too.
 */
package com.jetbrains.clangFormat.schema

import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.documentation.QuickDocUtil
import com.intellij.openapi.editor.colors.EditorColorsListener
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.clangFormat.ClangFormatCoroutineScope
import com.jetbrains.clangFormat.language.ClangConfigFileUtils
import com.jetbrains.jsonSchema.impl.JsonCachedValues

class ClangFormatSchemaChangeTracker : ProjectActivity {
  override suspend fun execute(project: Project) {
    val coroutineScope = ClangFormatCoroutineScope.getInstance(project).coroutineScope
    // Tying the connection to this scope removes the listener when the scope is cancelled, so no
    // explicit disconnect is needed.
    val connection = project.messageBus.connect(coroutineScope)

    connection.subscribe(
      EditorColorsManager.TOPIC,
      EditorColorsListener {
        // forces the json language service to reload the schema of open .clang-format files
        // every time the color scheme is changed
        val openedEditors = FileEditorManager.getInstance(project).allEditors
        val fileDocumentManager = FileDocumentManager.getInstance()
        val psiDocumentManager = PsiDocumentManager.getInstance(project)

        // Read once before the loop; when no documentation popup is active this is null, so no
        // refresh happens.
        val documentedElement = QuickDocUtil.getActiveDocComponent(project)?.element
        val documentedFile = documentedElement?.containingFile

        openedEditors.forEach { editor ->
          editor.file?.let { file ->
            if (ClangConfigFileUtils.isClangFormatConfig(file)) {
              // Files without a loaded document or existing PSI are skipped rather than parsed
              // anew.
              fileDocumentManager.getDocument(file)?.let { document ->
                psiDocumentManager.getCachedPsiFile(document)?.let { psiFile ->
                  JsonCachedValues.OBJECT_FOR_FILE_KEY[psiFile] = null

                  if (documentedFile == psiFile) {
                    // refresh the documentation currently shown for this file
                    DocumentationManager.getInstance(project).updateToolwindowContext()
                  }
                }
              }
            }
          }
        }
      })
  }
}
