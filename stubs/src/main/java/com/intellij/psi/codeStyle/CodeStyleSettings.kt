// Stand-in for the host IDE.
package com.intellij.psi.codeStyle

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.modifier.CodeStyleStatusBarUIContributor
import java.util.concurrent.CopyOnWriteArrayList

class CodeStyleScheme(val name: String, val codeStyleSettings: CodeStyleSettings)

open class CodeStyleSettings {
  class IndentOptions {
    @JvmField var INDENT_SIZE = 4
    @JvmField var TAB_SIZE = 4
    @JvmField var USE_TAB_CHARACTER = false
  }

  @JvmField var RIGHT_MARGIN = 120
  val indentOptions = IndentOptions()
  private val customSettings = HashMap<Class<*>, CustomCodeStyleSettings>()

  /** Made on first request by the registered code style settings providers. */
  @Synchronized
  fun <T : CustomCodeStyleSettings> getCustomSettings(customSettingsClass: Class<T>): T = customSettingsClass.cast(customSettings.getOrPut(customSettingsClass) {
    CodeStyleSettingsProvider.EP_NAME.extensionList.firstNotNullOf { provider -> provider.createCustomSettings(this)?.takeIf(customSettingsClass::isInstance) }
  })

  fun copy() = CodeStyleSettings().also { it.copyFrom(this) }

  @Synchronized
  protected fun copyFrom(from: CodeStyleSettings) {
    RIGHT_MARGIN = from.RIGHT_MARGIN
    indentOptions.INDENT_SIZE = from.indentOptions.INDENT_SIZE
    indentOptions.TAB_SIZE = from.indentOptions.TAB_SIZE
    indentOptions.USE_TAB_CHARACTER = from.indentOptions.USE_TAB_CHARACTER
    synchronized(from) { from.customSettings.forEach { (type, custom) -> customSettings[type] = custom.copy() } }
  }
}

/**
 * Ignores the tag name and container, which the IDE uses to write and read these settings as XML
 * and to reach the parent settings.
 */
abstract class CustomCodeStyleSettings protected constructor(tagName: String, container: CodeStyleSettings) : Cloneable {
  internal fun copy() = clone() as CustomCodeStyleSettings
}

abstract class CodeStyleSettingsProvider {
  open fun createCustomSettings(settings: CodeStyleSettings): CustomCodeStyleSettings? = null
  open fun hasSettingsPage() = true

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<CodeStyleSettingsProvider>("com.intellij.codeStyleSettingsProvider")
  }
}

class CodeStyleSettingsChangeEvent(val project: Project)

fun interface CodeStyleSettingsListener {
  fun codeStyleSettingsChanged(event: CodeStyleSettingsChangeEvent)
}

/** The project's code style: its own scheme once it has one, else the IDE's default scheme. */
class CodeStyleSettingsManager(private val project: Project) {
  private val listeners = CopyOnWriteArrayList<CodeStyleSettingsListener>()

  @Volatile
  var projectScheme: CodeStyleScheme? = null
  val currentScheme get() = projectScheme ?: defaultScheme
  val currentSettings get() = currentScheme.codeStyleSettings

  fun subscribe(listener: CodeStyleSettingsListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  fun notifyCodeStyleSettingsChanged() = CodeStyleSettingsChangeEvent(project).let { event -> listeners.forEach { it.codeStyleSettingsChanged(event) } }

  companion object {
    private val defaultScheme = CodeStyleScheme("Default", CodeStyleSettings())

    @JvmStatic
    fun getInstance(project: Project): CodeStyleSettingsManager = project.getService(CodeStyleSettingsManager::class.java)
  }
}

interface ExternalFormatProcessor {
  fun activeForFile(source: PsiFile): Boolean
  fun format(source: PsiFile, range: TextRange, canChangeWhiteSpacesOnly: Boolean, keepLineBreaks: Boolean, enableBulkUpdate: Boolean, cursorOffset: Int): TextRange?
  fun indent(source: PsiFile, lineStartOffset: Int): String?
  fun createConfiguration(project: Project)
  fun getId(): String

  companion object {
    @JvmField
    val EP_NAME = ExtensionPointName.create<ExternalFormatProcessor>("com.intellij.externalFormatProcessor")
  }
}

abstract class IndentStatusBarUIContributor protected constructor(private val indentOptions: CodeStyleSettings.IndentOptions) :
  CodeStyleStatusBarUIContributor {
  private val indentInfo get() = if (indentOptions.USE_TAB_CHARACTER) "Tab" else "${indentOptions.INDENT_SIZE} spaces"

  override fun getStatusText(psiFile: PsiFile?): String = indentInfo

  override fun getActionGroupTitle(): String? = "Indent: $indentInfo"
}
