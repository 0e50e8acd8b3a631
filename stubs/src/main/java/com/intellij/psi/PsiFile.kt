// Stand-in for the host IDE.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.impl.PsiManagerEx
import java.util.concurrent.ConcurrentHashMap

open class PsiElement protected constructor(private val file: PsiFile?) : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()
  open val containingFile: PsiFile get() = file!!
  open val project: Project get() = containingFile.project
  open val children: Array<PsiElement> get() = emptyArray()

  open fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>) = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
}

open class PsiFile(val manager: PsiManager, override val project: Project, val virtualFile: VirtualFile) : PsiElement(null) {
  override val containingFile get() = this
  /**
   * Gives a new provider on each read, where the IDE keeps one provider per file.
   */
  val viewProvider get() = FileViewProvider(virtualFile)
  val fileType get() = virtualFile.fileType
  val language get() = fileType.language
  val name get() = virtualFile.name
  /**
   * Reads the document, unsaved changes included, with no commit step, while the IDE's PSI text
   * changes only when the document is committed.
   */
  val text get() = FileDocumentManager.getDocument(virtualFile)!!.text

  /** Files here are never injected into another file, so none has a context. */
  val context: PsiElement? get() = null
}

class FileViewProvider(val virtualFile: VirtualFile)

abstract class PsiManager {
  abstract fun findFile(file: VirtualFile): PsiFile?

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiManager = project.getService(PsiManagerEx::class.java)
  }
}

class PsiDocumentManager(private val project: Project) {
  fun getCachedPsiFile(document: Document) = project.getService(PsiManagerEx::class.java).fileManager.getCachedPsiFile(document.file)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): PsiDocumentManager = project.getService(PsiDocumentManager::class.java)
  }
}
