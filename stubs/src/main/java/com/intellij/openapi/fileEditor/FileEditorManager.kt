// Stand-in for the host IDE.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  @JvmStatic
  fun getInstance() = this

  fun getDocument(file: VirtualFile) = if (file.isDirectory) null else documents.getOrPut(file) { Document(file) }

  val unsavedDocuments get() = documents.values.filter { it.isModified }

  fun saveAllDocuments() = unsavedDocuments.forEach { it.save() }
}

class FileEditor(val file: VirtualFile)

/** The project's editors; an opened file shows its name and text. */
class FileEditorManager {
  private val editors = CopyOnWriteArrayList<FileEditor>()
  var selectedEditor: FileEditor? = null
    private set
  val allEditors get() = editors.toTypedArray()

  fun openFile(file: VirtualFile) {
    selectedEditor = editors.find { it.file == file } ?: FileEditor(file).also { editors += it }
    // Prints the file's name and text instead of showing the file in an editor tab as the IDE
    // does.
    println("[editor] ${file.name}\n${FileDocumentManager.getDocument(file)?.text}")
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
