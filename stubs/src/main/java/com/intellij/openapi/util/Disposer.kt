// Stand-in for the host IDE.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap
import java.util.function.Function

object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()

  @JvmStatic
  fun newDisposable(debugName: String): Disposable = object : Disposable {
    override fun dispose() {}
    override fun toString() = debugName
  }

  @JvmStatic
  @Synchronized
  fun register(parent: Disposable, child: Disposable) {
    // There is no check that the parent is still undisposed, while the IDE refuses a child for a
    // parent that is already disposed.
    children.getOrPut(parent) { mutableListOf() } += child
    parents[child] = parent
  }

  /** Disposes the children first, the last registered first, then the disposable itself. */
  @JvmStatic
  fun dispose(disposable: Disposable) {
    val own = synchronized(this) {
      children[parents.remove(disposable)]?.remove(disposable)
      children.remove(disposable)
    }
    own?.asReversed()?.forEach { dispose(it) }
    // Calls dispose again on each call and keeps no record of disposed objects, unlike the IDE's
    // Disposer.
    disposable.dispose()
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class Key<T>(private val name: String) {
  fun get(holder: UserDataHolder): T? = holder.getUserData(this)
  operator fun set(holder: UserDataHolder, value: T?) = holder.putUserData(this, value)
  override fun toString() = name

  companion object {
    @JvmStatic
    fun <T> create(name: String) = Key<T>(name)
  }
}

class NotNullLazyKey<T, H : UserDataHolder> private constructor(name: String, private val function: Function<in H, out T>) : Key<T>(name) {
  fun getValue(holder: H): T = holder.getUserData(this) ?: function.apply(holder).also { holder.putUserData(this, it) }

  companion object {
    @JvmStatic
    fun <T, H : UserDataHolder> createLazyKey(name: String, function: Function<in H, out T>) = NotNullLazyKey(name, function)
  }
}

fun interface ModificationTracker {
  fun getModificationCount(): Long
}

class TextRange(val startOffset: Int, val endOffset: Int)

interface NlsContexts {
  annotation class PopupTitle
}

annotation class NlsSafe
