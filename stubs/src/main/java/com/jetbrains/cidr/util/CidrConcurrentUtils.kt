// Stand-in for the host IDE.
package com.jetbrains.cidr.util

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.function.Supplier

/** Waits for the future: its value, or null when it was cancelled; a failed future throws ExecutionException. */
@Throws(ExecutionException::class)
fun <T> waitCancelAware(future: Future<T>, activityName: String): Supplier<T>? = try {
  future.get().let { Supplier { it } }
}
catch (e: CancellationException) {
  null
}
