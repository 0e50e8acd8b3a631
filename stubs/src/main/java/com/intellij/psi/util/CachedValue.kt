// Stand-in for the host IDE.
package com.intellij.psi.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker

interface CachedValue<T> {
  val value: T
}

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  class Result<T>(val value: T, val dependencyItems: Array<out Any>) {
    companion object {
      @JvmStatic
      fun <T> create(value: T, vararg dependencies: Any) = Result(value, dependencies)
    }
  }
}

class CachedValuesManager {
  /** The value is computed again once a dependency's modification count has moved. */
  fun <T> createCachedValue(provider: CachedValueProvider<T>, trackValue: Boolean): CachedValue<T> = object : CachedValue<T> {
    private var result: CachedValueProvider.Result<T>? = null
    private var counts: List<Long>? = null

    override val value: T
      @Synchronized get() {
        if (result == null || counts != counts(result!!)) {
          result = provider.compute()
          counts = counts(result!!)
        }
        return result!!.value
      }
  }

  /**
   * Here every dependency must be a ModificationTracker or this throws ClassCastException, while
   * the IDE's manager also accepts documents, PSI elements and other dependency kinds.
   */
  private fun counts(result: CachedValueProvider.Result<*>) = result.dependencyItems.map { (it as ModificationTracker).getModificationCount() }

  companion object {
    @JvmStatic
    fun getManager(project: Project): CachedValuesManager = project.getService(CachedValuesManager::class.java)
  }
}
