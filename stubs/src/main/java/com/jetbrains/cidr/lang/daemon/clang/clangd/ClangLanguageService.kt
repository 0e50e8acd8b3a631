// Stand-in for the host IDE.
package com.jetbrains.cidr.lang.daemon.clang.clangd

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.annotator.ClangDiagnostic
import com.jetbrains.cidr.lang.daemon.clang.clangd.registry.ClangParseResponse
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import java.util.concurrent.CompletableFuture

/** Diagnostics of a file's current text from clang -fsyntax-only, run in the file's directory. */
class ClangLanguageService {
  fun getParsed(file: VirtualFile): ClangParseResponse {
    val text = FileDocumentManager.getDocument(file)!!.text
    val language = LANGUAGES[file.name.substringAfterLast('.')] ?: "c++"
    return ClangParseResponse(CompletableFuture.supplyAsync {
      // Here the file must have a parent directory because clang runs in it, so a file with a null
      // parent throws.
      val output = ClangUtils.exec(file.parent!!.toNioPath().toFile(), text, "clang", "-fsyntax-only", "-fno-color-diagnostics", "-x", language, "-")
      DIAGNOSTIC.findAll(output.stderr).map {
        ClangDiagnostic(it.groupValues[1], if (it.groupValues[2].endsWith("error")) HighlightSeverity.ERROR else HighlightSeverity.WARNING)
      }.toList()
    })
  }

  companion object {
    private val DIAGNOSTIC = Regex("^(.+?):\\d+:\\d+: (fatal error|error|warning): ", RegexOption.MULTILINE)
    private val LANGUAGES = mapOf("c" to "c", "m" to "objective-c", "mm" to "objective-c++")
  }
}

object ClangLanguageServiceProvider {
  /** The project's service while clangd is on, else null. */
  @JvmStatic
  fun getIfStarted(project: Project): ClangLanguageService? =
    if (ClangdSettings.getInstance(project).isClangdEnabled) project.getService(ClangLanguageService::class.java) else null
}
