// Stand-in for the host IDE.
package com.intellij.util.containers

import java.util.function.Predicate

object ContainerUtil {
  /**
   * A plain ArrayList here, not SmartList.
   */
  @JvmStatic
  fun <T> newSmartList(vararg elements: T): MutableList<T> = mutableListOf(*elements)

  @JvmStatic
  fun <T> filter(collection: Collection<T>, condition: Predicate<in T>): List<T> = collection.filter { condition.test(it) }
}
