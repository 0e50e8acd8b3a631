// Stand-in for the host IDE.
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.Timer

class Alarm(threadToUse: ThreadToUse, parentDisposable: Disposable) : Disposable {
  enum class ThreadToUse { SWING_THREAD }

  @Volatile
  private var disposed = false

  init {
    Disposer.register(parentDisposable, this)
  }

  /** Runs the request on the Swing thread after the delay, unless the alarm is disposed by then. */
  fun addRequest(request: Runnable, delayMillis: Int, modalityState: ModalityState) {
    pendingRequests.incrementAndGet()
    Timer(delayMillis) {
      try {
        if (!disposed) request.run()
      }
      finally {
        pendingRequests.decrementAndGet()
      }
    }.apply { isRepeats = false }.start()
  }

  override fun dispose() {
    disposed = true
  }

  companion object {
    private val pendingRequests = AtomicInteger()

    /** Waits until the requests of every alarm have run or been dropped. */
    @JvmStatic
    fun waitForAllExecuted() {
      while (pendingRequests.get() > 0) Thread.sleep(10)
    }
  }
}
