// Stand-in for the host IDE.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import java.awt.GraphicsEnvironment
import javax.swing.SwingUtilities

class Application {
  val messageBus = MessageBus(null)
  val isUnitTestMode: Boolean get() = System.getProperty("idea.is.unit.test").toBoolean()
  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  /**
   * This is plain Swing queueing without the IDE's modality state, which holds a runnable back
   * while a modal dialog is shown.
   */
  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  fun invokeAndWait(runnable: Runnable) = if (SwingUtilities.isEventDispatchThread()) runnable.run() else SwingUtilities.invokeAndWait(runnable)
}

object ApplicationManager {
  private val application = Application()

  @JvmStatic
  fun getApplication() = application
}

class ModalityState private constructor() {
  companion object {
    @JvmField
    val NON_MODAL = ModalityState()
  }
}
