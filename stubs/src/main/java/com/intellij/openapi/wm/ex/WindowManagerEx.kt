// Stand-in for the host IDE.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.IdeFrame

object WindowManagerEx {
  @JvmStatic
  fun getInstanceEx() = this

  /** The open project's frame. */
  fun findFrameFor(project: Project): IdeFrame? = if (project.isDisposed) null else project.getService(IdeFrame::class.java)
}
