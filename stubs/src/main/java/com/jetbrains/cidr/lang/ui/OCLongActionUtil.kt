// Stand-in for the host IDE.
package com.jetbrains.cidr.lang.ui

import com.intellij.openapi.progress.util.ProgressIndicatorUtils
import com.intellij.openapi.project.Project
import java.util.function.Supplier

object OCLongActionUtil {
  @JvmStatic
  fun getTimeoutInMs() = 10_000L

  /** The computation's result, or null when it takes longer than the timeout; no progress is shown. */
  @JvmStatic
  fun <T> execWithTimeoutProgressInDispatchOrEmptyProgressInBg(title: String, project: Project, computation: Supplier<T>) =
    ProgressIndicatorUtils.withTimeout(getTimeoutInMs(), computation)
}
