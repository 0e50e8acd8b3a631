// Stand-in for the host IDE.
package com.intellij.openapi.progress.util

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.function.Supplier

object ProgressIndicatorUtils {
  /** The computation's result, or null when it takes longer than the timeout. */
  @JvmStatic
  fun <T> withTimeout(timeoutMs: Long, computation: Supplier<T>): T? =
    try {
      CompletableFuture.supplyAsync(computation).get(timeoutMs, TimeUnit.MILLISECONDS)
    }
    catch (e: TimeoutException) {
      null
    }
    catch (e: ExecutionException) {
      throw e.cause ?: e
    }
}
