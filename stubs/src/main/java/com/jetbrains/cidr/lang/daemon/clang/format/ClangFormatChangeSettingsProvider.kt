// Stand-in for the host IDE.
package com.jetbrains.cidr.lang.daemon.clang.format

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.daemon.clang.ClangUtils
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import java.io.IOException
import java.nio.file.Files

interface ClangFormatChangeSettingsProvider {
  fun isActive(project: Project, fileType: FileType): Boolean
  fun findClangFormatContent(project: Project, file: VirtualFile): String
  fun applyCollectedSettings(settings: CodeStyleSettings, file: PsiFile, options: Map<String, Any>): Boolean
  fun extractClangFormatFile(content: String): VirtualFile?
  fun format(source: PsiFile, range: TextRange, content: String, canChangeWhiteSpacesOnly: Boolean, keepLineBreaks: Boolean, enableBulkUpdate: Boolean,
             cursorOffset: Int): TextRange?
  fun indent(source: PsiFile, lineStartOffset: Int, content: String): String?

  companion object {
    /** The C/C++ provider for C/C++ file types, else null. */
    @JvmStatic
    fun findApplicableFormatProvider(project: Project, fileType: FileType): ClangFormatChangeSettingsProvider? =
      if (fileType.language is OCLanguage) ClangDaemonFormatProvider else null
  }
}

/** The C/C++ clang-format provider, active while clangd is on; the clang-format command does its work. */
object ClangDaemonFormatProvider : ClangFormatChangeSettingsProvider {
  private const val SOURCE_PREFIX = "# clang-format-file://"
  private const val COMMUNICATION_ERROR = "# Error: clang-format did not answer: "

  @JvmStatic
  fun isClangdCommunicationError(content: String) = content.startsWith(COMMUNICATION_ERROR)

  @JvmStatic
  fun getCFSourceCommentLine(clangFormatFile: VirtualFile) = SOURCE_PREFIX + clangFormatFile.path + "\n"

  override fun isActive(project: Project, fileType: FileType) = ClangdSettings.getInstance(project).isClangdEnabled && fileType.language is OCLanguage

  /** The nearest clang-format file up from the file as a source line, then the options clang-format takes for the file. */
  override fun findClangFormatContent(project: Project, file: VirtualFile): String {
    val source = generateSequence(file.parent) { it.parent }.flatMap { dir -> ClangFormatFileUtils.NAMES.map { dir to it } }
      .firstOrNull { (dir, name) -> ClangFormatFileUtils.hasClangFormatFileInDirectory(dir, name) }
      ?.let { (dir, name) -> getCFSourceCommentLine(dir.findChild(name)!!) } ?: ""
    return try {
      source + clangFormat(file, null, "", "--dump-config")
    }
    catch (e: IOException) {
      COMMUNICATION_ERROR + e.message
    }
  }

  /**
   * Only IndentWidth, TabWidth, UseTab and ColumnLimit are read here, and other options are
   * ignored; the IDE's provider maps many more clang-format options.
   */
  override fun applyCollectedSettings(settings: CodeStyleSettings, file: PsiFile, options: Map<String, Any>): Boolean {
    val indent = settings.indentOptions
    val before = values(settings)
    fun intOption(name: String, defaultValue: Int) = options[name]?.toString()?.toIntOrNull() ?: defaultValue
    indent.INDENT_SIZE = intOption("IndentWidth", indent.INDENT_SIZE)
    indent.TAB_SIZE = intOption("TabWidth", indent.TAB_SIZE)
    // Any UseTab value other than "Never", such as "ForIndentation", turns tabs on.
    options["UseTab"]?.let { indent.USE_TAB_CHARACTER = it != "Never" }
    settings.RIGHT_MARGIN = intOption("ColumnLimit", settings.RIGHT_MARGIN)
    return before != values(settings)
  }

  override fun extractClangFormatFile(content: String) =
    if (content.startsWith(SOURCE_PREFIX)) LocalFileSystem.findFileByPath(content.lineSequence().first().removePrefix(SOURCE_PREFIX)) else null

  /**
   * Here canChangeWhiteSpacesOnly, keepLineBreaks, enableBulkUpdate and cursorOffset are ignored,
   * and the whole document text is replaced by clang-format's output; the IDE's provider takes
   * these arguments into account.
   */
  override fun format(source: PsiFile, range: TextRange, content: String, canChangeWhiteSpacesOnly: Boolean, keepLineBreaks: Boolean,
                      enableBulkUpdate: Boolean, cursorOffset: Int): TextRange? {
    val document = FileDocumentManager.getDocument(source.virtualFile)!!
    val text = document.text
    val start = utf8Length(text, range.startOffset)
    return try {
      val formatted = clangFormat(source.virtualFile, content, text, "--offset=$start", "--length=${utf8Length(text, range.endOffset) - start}")
      document.setText(formatted)
      TextRange(range.startOffset, range.endOffset + formatted.length - text.length)
    }
    catch (e: IOException) {
      null
    }
  }

  /** The white space clang-format puts before the line's text. */
  override fun indent(source: PsiFile, lineStartOffset: Int, content: String): String? {
    val text = FileDocumentManager.getDocument(source.virtualFile)!!.text
    val line = text.substring(0, lineStartOffset).count { it == '\n' } + 1
    return try {
      clangFormat(source.virtualFile, content, text, "--lines=$line:$line").lines().getOrElse(line - 1) { "" }.takeWhile { it.isWhitespace() }
    }
    catch (e: IOException) {
      null
    }
  }

  /** clang-format over the text as the file's content; the style is a YAML text, or null for clang-format's own search. */
  private fun clangFormat(file: VirtualFile, style: String?, text: String, vararg options: String): String {
    val styleFile = style?.let { Files.writeString(Files.createTempFile("style", ".clang-format"), it) }
    try {
      val styleOption = styleFile?.let { listOf("--style=file:$it") } ?: emptyList()
      val output = ClangUtils.exec(null, text, "clang-format", "--assume-filename=${file.path}", *styleOption.toTypedArray(), *options)
      if (output.exitCode != 0) throw IOException(output.stderr.trim())
      return output.stdout
    }
    finally {
      styleFile?.let { Files.delete(it) }
    }
  }

  private fun values(settings: CodeStyleSettings) =
    settings.indentOptions.run { listOf(INDENT_SIZE, TAB_SIZE, USE_TAB_CHARACTER, settings.RIGHT_MARGIN) }

  private fun utf8Length(text: String, offset: Int) = text.substring(0, offset).toByteArray().size
}

object ClangFormatFileUtils {
  @JvmField
  val NAMES = listOf(".clang-format", "_clang-format")
  private const val URL_PREFIX = "file://"

  @JvmStatic
  fun getErrorStyleFor(message: String?) = "# Error: $message\n"

  @JvmStatic
  fun hasClangFormatFileInDirectory(dir: VirtualFile, name: String) = dir.findChild(name)?.isDirectory == false

  @JvmStatic
  fun getClangFormatFileURL(file: VirtualFile) = file.url

  /** The file of the URL; the file system is always read afresh, so there is nothing to refresh. */
  @JvmStatic
  fun getClangFormatFile(url: String, refresh: Boolean) = if (url.startsWith(URL_PREFIX)) LocalFileSystem.findFileByPath(url.removePrefix(URL_PREFIX)) else null

  @JvmStatic
  fun getOverriddenIndentOptions(settings: TransientCodeStyleSettings) = settings.indentOptions

  @JvmStatic
  fun saveAllClangFormatDocuments() = FileDocumentManager.unsavedDocuments.filter { it.file.name in NAMES }.forEach { it.save() }

  /** Writes the project's code style as .clang-format into the directory. */
  @JvmStatic
  fun exportSettingsToClangFormatFileInDirectory(project: Project, dir: VirtualFile) = try {
    (dir.findChild(NAMES[0]) ?: dir.createChildData(NAMES[0])).setBinaryContent(convertCurrentCodeStyleToClangFormat(CodeStyle.getSettings(project)).toByteArray())
    true
  }
  catch (e: IOException) {
    false
  }

  /**
   * Only these five options are written here, while the IDE's export converts many more code style
   * settings.
   */
  @JvmStatic
  fun convertCurrentCodeStyleToClangFormat(settings: CodeStyleSettings) = settings.indentOptions.run {
    "BasedOnStyle: LLVM\nIndentWidth: $INDENT_SIZE\nTabWidth: $TAB_SIZE\nUseTab: ${if (USE_TAB_CHARACTER) "Always" else "Never"}\n" +
    "ColumnLimit: ${settings.RIGHT_MARGIN}\n"
  }
}
