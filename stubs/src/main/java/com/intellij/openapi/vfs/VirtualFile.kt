// Stand-in for the host IDE.
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.Disposer
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A file of the local file system; writes, renames and deletes through it reach the file listeners. */
open class VirtualFile internal constructor(private var nioPath: Path?) {
  open val name: String get() = (nioPath!!.fileName ?: nioPath!!).toString()
  open val path: String get() = nioPath.toString()
  val url: String get() = "file://$path"
  open val parent: VirtualFile? get() = nioPath!!.parent?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
  open val isDirectory: Boolean get() = Files.isDirectory(nioPath!!)
  open val isInLocalFileSystem: Boolean get() = true
  open val fileType: FileType get() = FileTypeRegistry.getInstance().getFileTypeByFileName(name)

  fun toNioPath(): Path = nioPath!!

  fun findChild(name: String) = LocalFileSystem.getInstance().findFileByNioFile(toNioPath().resolve(name))

  open fun contentsToByteArray(): ByteArray = Files.readAllBytes(toNioPath())

  open fun setBinaryContent(content: ByteArray) {
    Files.write(toNioPath(), content)
    // Listeners hear only after the write and get no before-change event, unlike listeners of the
    // IDE's file system.
    VirtualFileManager.getInstance().fire { it.contentsChanged(VirtualFileEvent(this)) }
  }

  fun createChildData(name: String): VirtualFile {
    val child = LocalFileSystem.getInstance().findFileByNioFile(Files.createFile(toNioPath().resolve(name)))!!
    VirtualFileManager.getInstance().fire { it.fileCreated(VirtualFileEvent(child)) }
    return child
  }

  fun rename(newName: String) {
    val oldName = name
    val files = LocalFileSystem.getInstance().files
    files.remove(toNioPath())
    nioPath = Files.move(toNioPath(), toNioPath().resolveSibling(newName)).also { files[it] = this }
    VirtualFileManager.getInstance().fire { it.propertyChanged(VirtualFilePropertyEvent(this, "name", oldName, newName)) }
  }

  fun delete() {
    Files.delete(toNioPath())
    // The deleted object keeps its path and has no invalid state, while the IDE marks a deleted
    // VirtualFile invalid.
    LocalFileSystem.getInstance().files.remove(toNioPath())
    VirtualFileManager.getInstance().fire { it.fileDeleted(VirtualFileEvent(this)) }
  }
}

object LocalFileSystem {
  internal val files = ConcurrentHashMap<Path, VirtualFile>()

  @JvmStatic
  fun getInstance() = this

  fun findFileByPath(path: String) = findFileByNioFile(Path.of(path))

  /** One VirtualFile a path, or null when nothing is there. */
  fun findFileByNioFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    // Checks the disk on every lookup, while the IDE's file system answers from its snapshot and
    // may need a refresh to see files created outside it.
    return if (Files.exists(normalized)) files.getOrPut(normalized) { VirtualFile(normalized) } else null
  }
}

object VirtualFileManager {
  private val listeners = CopyOnWriteArrayList<VirtualFileListener>()

  @JvmStatic
  fun getInstance() = this

  fun addVirtualFileListener(listener: VirtualFileListener, parentDisposable: Disposable) {
    listeners += listener
    Disposer.register(parentDisposable) { listeners -= listener }
  }

  internal fun fire(event: (VirtualFileListener) -> Unit) = listeners.forEach(event)
}

interface VirtualFileListener {
  fun propertyChanged(event: VirtualFilePropertyEvent) {}
  fun fileCreated(event: VirtualFileEvent) {}
  fun fileDeleted(event: VirtualFileEvent) {}
  fun contentsChanged(event: VirtualFileEvent) {}
}

open class VirtualFileEvent(val file: VirtualFile)

class VirtualFilePropertyEvent(file: VirtualFile, val propertyName: String, val oldValue: Any?, val newValue: Any?) : VirtualFileEvent(file)

object VfsUtilCore {
  @JvmStatic
  @Throws(IOException::class)
  fun loadText(file: VirtualFile) = String(file.contentsToByteArray())

  @JvmStatic
  fun getCommonAncestor(file1: VirtualFile, file2: VirtualFile) =
    generateSequence(file1) { it.parent }.firstOrNull { file2.toNioPath().startsWith(it.toNioPath()) }
}
