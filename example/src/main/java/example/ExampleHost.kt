/*
 * Opens a folder as a project, then runs one text command per line and prints the results to
 * standard output. run() splits each line into a command word, one argument and the rest, and
 * passes them to execute(). execute() calls the project's editor, settings, formatter and schema
 * services. After each command, settle() drains the Swing queue and pending alarms and saves the
 * documents, so the next command sees the effects and the files on disk match. A failing command
 * prints "error:" and the loop goes on. The loop stops once the project is disposed, as after
 * "close".
 */
package example

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.intellij.application.options.CodeStyle
import com.intellij.application.options.GeneralCodeStyleOptionsProvider
import com.intellij.application.options.codeStyle.CodeStyleSchemesModel
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.lang.CustomAutoFormatSyntaxErrorsVerifier
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.SchemeExporter
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.codeStyle.CodeStyleScheme
import com.intellij.psi.codeStyle.CodeStyleSettingsManager
import com.intellij.psi.codeStyle.ExternalFormatProcessor
import com.intellij.psi.codeStyle.modifier.TransientCodeStyleSettings
import com.intellij.util.Alarm
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettingsListener
import com.jetbrains.clangFormat.settings.ClangFormatSettings
import com.jetbrains.jsonSchema.extension.JsonSchemaProviderFactory
import com.jetbrains.jsonSchema.impl.JsonCachedValues
import com.networknt.schema.JsonSchema
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SpecVersion
import java.awt.Component
import java.awt.Container
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import javax.swing.JCheckBox
import kotlin.system.exitProcess

/**
 * The example host: opens a folder as a project the way the IDE does, which loads the plug-in, then
 * reads one command a line and prints what the IDE would show.
 */
class ExampleHost private constructor(projectDir: Path) {
  /**
   * Kept on the file's PSI under JsonCachedValues.OBJECT_FOR_FILE_KEY, so a second "schema" on the
   * same file finds it and reports "cached" instead of parsing again.
   */
  private class LoadedSchema(val fileName: String, val schema: JsonSchema)

  /**
   * Absolute and normalized, so that write() can resolve paths against it and relativize them
   * back.
   */
  private val root = projectDir.toAbsolutePath().normalize()
  /**
   * Opened when the host is built; every command works on this one project.
   */
  private val project = ProjectManager.openProject(root)

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      // With no argument the current folder is used; run() only returns, so exitProcess ends the
      // process for the command-line entry alone.
      run(Path.of(args.firstOrNull() ?: "."), System.`in`.bufferedReader())
      exitProcess(0)
    }

    @JvmStatic
    fun run(projectDir: Path, commands: BufferedReader) {
      val host = ExampleHost(projectDir)
      // Lets the work started by opening the project finish before the first command reads any
      // state.
      host.settle()
      for (line in commands.lineSequence().filter { it.isNotBlank() }) {
        // After "close" the project is disposed, and the remaining lines are ignored.
        if (host.project.isDisposed) break
        // The echoed "> " line marks where each command's output starts; tests search for these
        // markers.
        println("> $line")
        // The limit of 3 keeps spaces in the last part: "write .clang-format IndentWidth: 3" gives
        // "write", ".clang-format" and "IndentWidth: 3", and "format main.cpp 22 31" gives the
        // rest "22 31".
        val words = line.trim().split(" ", limit = 3)
        try {
          host.execute(words[0], words.getOrNull(1), words.getOrNull(2))
        }
        catch (e: Exception) {
          println("error: $e")
        }
        // Runs after failed commands too, so work they started is finished before the next line.
        host.settle()
      }
      // Skipped when "close" already closed the project.
      if (!host.project.isDisposed) ProjectManager.closeProject(host.project)
    }
  }

  /** Lets what the command started run out: tasks on the Swing thread and alarms; then saves the documents. */
  private fun settle() {
    // The first flush runs tasks already queued on the Swing thread; the alarms may post more
    // tasks, so the queue is flushed again after them.
    ApplicationManager.getApplication().invokeAndWait {}
    Alarm.waitForAllExecuted()
    ApplicationManager.getApplication().invokeAndWait {}
    // Saving writes each edited document to disk, which is where tests read formatted files back.
    FileDocumentManager.saveAllDocuments()
  }

  private fun execute(command: String, arg: String?, rest: String?) {
    // Commands that need an argument fail through !!, toInt() or file() when it is missing, and
    // the failure is printed by run().
    when (command) {
      "open" -> FileEditorManager.getInstance(project).openFile(file(arg))
      "write" -> write(arg!!, rest.orEmpty().replace("\\n", "\n"))
      "rename" -> file(arg).rename(rest.orEmpty())
      "delete" -> file(arg).delete()
      "state" -> state()
      "clangd" -> clangd(arg == "on")
      "configure" -> configure(arg == "on")
      "create-config" -> {
        // Every registered processor is asked to create a configuration; printing then reads
        // .clang-format, and file() throws if none was written.
        ExternalFormatProcessor.EP_NAME.extensionList.forEach { it.createConfiguration(project) }
        print(VfsUtilCore.loadText(file(".clang-format")))
      }
      "export" -> export(arg)
      "settings" -> settings(psi(arg))
      "status" -> status(psi(arg))
      "action" -> psi(arg).let { contributor(it).getActions(it)!![rest!!.toInt() - 1].actionPerformed(AnActionEvent(project)) }
      "format" -> format(psi(arg), rest)
      "indent" -> indent(psi(arg), rest!!.toInt())
      "save" -> save(psi(arg))
      "schema" -> schema(if (arg == null) FileEditorManager.getInstance(project).selectedEditor!!.file else file(arg))
      "scheme" -> EditorColorsManager.setGlobalScheme(EditorColorsScheme(arg!!, arg == "dark"))
      "doc" -> DocumentationManager.getInstance(project).showJavaDocInfo(psi(arg))
      "close" -> {
        // state() still runs after closing, and its output shows the settings as the closed
        // project left them.
        ProjectManager.closeProject(project)
        state()
      }
      else -> println("unknown command: $command")
    }
  }

  /**
   * The path is resolved against the project root; a missing file becomes an
   * IllegalArgumentException whose message names the path.
   */
  private fun file(relativePath: String?) =
    LocalFileSystem.findFileByNioFile(root.resolve(relativePath!!)) ?: throw IllegalArgumentException("no such file: $relativePath")

  private fun psi(relativePath: String?) = PsiManager.getInstance(project).findFile(file(relativePath))!!

  private fun onOff(on: Boolean) = if (on) "on" else "off"

  /**
   * Writes into an existing file, or creates it in a parent folder that must already exist. For
   * example, "sub/x.cpp" looks up the folder "sub", and a top-level name relativizes to "", which
   * resolves to the root itself.
   */
  private fun write(relativePath: String, text: String) {
    val path = root.resolve(relativePath).normalize()
    val file = LocalFileSystem.findFileByNioFile(path) ?: file(root.relativize(path.parent).toString()).createChildData(path.fileName.toString())
    file.setBinaryContent(text.toByteArray())
  }

  private fun state() {
    // The project-wide settings are read, not a file's settings, so no modifier is applied here.
    val clangFormat = CodeStyle.getSettings(project).getCustomSettings(ClangFormatSettings::class.java)
    val clangd = ClangdSettings.getInstance(project)
    println("ClangFormat: ${onOff(clangFormat.ENABLED)}, source: ${clangFormat.SOURCE_URL}, clangd: ${onOff(clangd.isClangdEnabled)}, " +
            "format via clangd: ${onOff(clangd.isFormatViaClangd)}")
  }

  /** As the clangd settings page does: sets clangd on or off and tells the project. */
  private fun clangd(on: Boolean) {
    ClangdSettings.getInstance(project).isClangdEnabled = on
    // The flag is set before publishing, so listeners that read ClangdSettings see the new value.
    project.messageBus.syncPublisher(ClangdSettingsListener.TOPIC).onClangdOnChanged(on)
    state()
  }

  /** The code style settings dialog: its general options, and the clangd page that follows their requests. */
  private fun configure(on: Boolean) {
    // reset() loads the current settings into the new form before the box is ticked, so
    // isModified() compares against the real values; a second "configure on" therefore prints
    // "modified: false".
    val settings = CodeStyle.getSettings(project)
    val options = GeneralCodeStyleOptionsProvider.EP_NAME.extensionList[0]
    val checkBox = checkBox(options.createComponent()!!)!!
    options.reset(settings)
    // The subscription is tied to this disposable and ends when it is disposed below; it is made
    // before the box is ticked and applied, so a request sent during either is recorded.
    val clangdPage = Disposer.newDisposable("clangd settings page")
    var clangdTicked = false
    project.messageBus.connect(clangdPage).subscribe(ClangdSettingsListener.TOPIC_UI, ClangdSettingsListener { clangdTicked = it })
    checkBox.isSelected = on
    println("modified: ${options.isModified(settings)}")
    options.apply(settings)
    CodeStyleSettingsManager.getInstance(project).notifyCodeStyleSettingsChanged()
    options.disposeUIResources()
    Disposer.dispose(clangdPage)
    // If the options asked for clangd and it is off, clangd() turns it on and prints the state;
    // otherwise only the state is printed.
    if (clangdTicked && !ClangdSettings.getInstance(project).isClangdEnabled) clangd(true) else state()
  }

  /**
   * Depth-first: returns the first JCheckBox found in the component tree, or null when there is
   * none.
   */
  private fun checkBox(component: Component): JCheckBox? =
    component as? JCheckBox ?: (component as? Container)?.components?.firstNotNullOfOrNull { checkBox(it) }

  private fun export(relativeDir: String?) {
    // Uses the first exporter registered for code style schemes; an existing target file is
    // overwritten, and the exported text is printed after its path.
    val exporter = ExtensionPointName.create<SchemeExporter<CodeStyleScheme>>("com.intellij.schemeExporter").extensionList[0]
    val scheme = CodeStyleSchemesModel(project).selectedScheme
    val dir = if (relativeDir == null) exporter.getDefaultDir(project) else file(relativeDir)
    val name = exporter.getDefaultFileName(scheme.name) + "." + exporter.getExtension()
    val content = ByteArrayOutputStream().also { exporter.exportScheme(project, scheme, it) }
    val target = dir.findChild(name) ?: dir.createChildData(name)
    target.setBinaryContent(content.toByteArray())
    println("[exported] ${target.path}\n$content")
  }

  private fun settings(file: PsiFile) {
    val settings = CodeStyle.getSettings(file)
    val indent = settings.indentOptions
    val clangFormat = settings.getCustomSettings(ClangFormatSettings::class.java)
    // "modified by" names the modifier only when the file's settings are transient settings made
    // by one; otherwise it prints "none".
    println("indent: ${indent.INDENT_SIZE}, tab size: ${indent.TAB_SIZE}, use tab: ${indent.USE_TAB_CHARACTER}, right margin: ${settings.RIGHT_MARGIN}, " +
            "ClangFormat: ${onOff(clangFormat.ENABLED)}, source: ${clangFormat.SOURCE_URL}, modified by: " +
            ((settings as? TransientCodeStyleSettings)?.modifier?.getName() ?: "none"))
  }

  /** The code style widget's contributor: that of the modifier that changed the file's settings. */
  private fun contributor(file: PsiFile) = (CodeStyle.getSettings(file) as? TransientCodeStyleSettings ?: error("no modifier applies"))
    .let { it.modifier.getStatusBarUiContributor(it)!! }

  private fun status(file: PsiFile) {
    val contributor = contributor(file)
    println("status: ${contributor.getStatusText(file)}\nhint: ${contributor.getHint()}\ntitle: ${contributor.getActionGroupTitle()}")
    contributor.getActions(file)!!.forEachIndexed { i, action -> println("${i + 1}. ${action.templateText}") }
  }

  /**
   * Null when no processor is active for the file, in which case format() only prints the text and
   * indent() prints "none".
   */
  private fun activeProcessor(file: PsiFile) = ExternalFormatProcessor.EP_NAME.extensionList.firstOrNull { it.activeForFile(file) }

  private fun format(file: PsiFile, range: String?) {
    val document = FileDocumentManager.getDocument(file.virtualFile)!!
    // "22 31" gives offsets 22 and 31; without a range the whole document, 0 to its length, is
    // formatted.
    val offsets = range?.split(" ")?.map { it.toInt() } ?: listOf(0, document.text.length)
    activeProcessor(file)?.format(file, TextRange(offsets[0], offsets[1]), false, true, false, -1)
    print(document.text)
  }

  private fun indent(file: PsiFile, line: Int) {
    val text = file.text
    val lineStart = (1 until line).fold(0) { offset, _ -> text.indexOf('\n', offset) + 1 }
    val indent = activeProcessor(file)?.indent(file, lineStart)
    // Tabs are printed as \t, so the expected output can be written out in tests.
    println(if (indent == null) "indent: none" else "indent: \"${indent.replace("\t", "\\t")}\"")
  }

  /** Format on save: skipped when an applicable verifier finds the file invalid. */
  private fun save(file: PsiFile) {
    // The file is skipped if any verifier that applies to it reports it invalid; otherwise the
    // whole file is formatted.
    if (CustomAutoFormatSyntaxErrorsVerifier.EP_NAME.extensionList.any { it.isApplicable(file) && !it.checkValid(file) }) {
      println("skipped: syntax errors")
    }
    else format(file, null)
  }

  /** The JSON schema part: the provider for the file, its schema kept on the file's PSI, and the file's problems. */
  private fun schema(file: VirtualFile) {
    // The first provider, across all factories, that accepts the file decides the schema.
    val provider = JsonSchemaProviderFactory.EP_NAME.extensionList.flatMap { it.getProviders(project) }.firstOrNull { it.isAvailable(file) }
    if (provider == null) {
      println("schema: no provider for ${file.name}")
      return
    }
    val psiFile = PsiManager.getInstance(project).findFile(file)!!
    val cached = JsonCachedValues.OBJECT_FOR_FILE_KEY.get(psiFile) as LoadedSchema?
    val loaded = cached ?: provider.getSchemaFile()!!.let {
      LoadedSchema(it.name, JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7).getSchema(VfsUtilCore.loadText(it)))
    }.also { JsonCachedValues.OBJECT_FOR_FILE_KEY[psiFile] = it }
    println("schema: ${provider.getName()}, ${loaded.fileName} (${if (cached == null) "loaded" else "cached"})")
    // The text is read as a stream of YAML documents; empty or missing documents are skipped, and
    // each validation message is printed as one "problem" line.
    for (document in ObjectMapper(YAMLFactory()).readerFor(JsonNode::class.java).readValues<JsonNode>(psiFile.text)) {
      if (document != null && !document.isMissingNode) loaded.schema.validate(document).forEach { println("problem: ${it.message}") }
    }
  }
}
