// Stand-in for the host IDE.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import javax.swing.JComponent

class Project(path: Path) : Disposable {
  private val root = path.toAbsolutePath().normalize()
  private val job = Job()
  private val coroutineScope = CoroutineScope(job)
  private val services = HashMap<Class<*>, Any>()
  val basePath: String get() = root.toString()
  val isDefault: Boolean get() = false
  val messageBus = MessageBus(ApplicationManager.getApplication().messageBus)

  @Volatile
  var isDisposed = false
    private set

  /** Creates the service on first request, handing its constructor this project or its coroutine scope. */
  @Synchronized
  fun <T> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    val constructor = serviceClass.declaredConstructors[0].apply { isAccessible = true }
    constructor.newInstance(*constructor.parameterTypes.map { if (it == Project::class.java) this else coroutineScope }.toTypedArray())
  })

  override fun dispose() {
    isDisposed = true
    job.cancel()
    messageBus.dispose()
  }
}

/** Opens a folder as a project and runs the start-up activities of plugin.xml; closing disposes it. */
object ProjectManager {
  private val openProjects = CopyOnWriteArrayList<Project>()

  @JvmStatic
  fun getOpenProjects(): List<Project> = openProjects

  @JvmStatic
  fun openProject(path: Path): Project {
    val project = Project(path)
    openProjects += project
    for (activity in ExtensionPointName.create<Any>("com.intellij.postStartupActivity").extensionList) {
      if (activity is StartupActivity) activity.runActivity(project)
      // Runs each activity to completion before opening returns, while the IDE runs post-startup
      // activities after the project has opened, without blocking.
      if (activity is ProjectActivity) runBlocking { activity.execute(project) }
    }
    return project
  }

  @JvmStatic
  fun closeProject(project: Project) {
    openProjects -= project
    Disposer.dispose(project)
  }
}

object ProjectUtil {
  /**
   * Ignores the component and takes the last opened project, while the IDE looks at the
   * component's window and focus first.
   */
  @JvmStatic
  fun guessCurrentProject(component: JComponent?): Project? = ProjectManager.getOpenProjects().lastOrNull()
}

abstract class DumbAwareAction(text: String) : AnAction(text) {
  companion object {
    @JvmStatic
    fun create(text: String, perform: Consumer<in AnActionEvent>): DumbAwareAction = object : DumbAwareAction(text) {
      override fun actionPerformed(e: AnActionEvent) = perform.accept(e)
    }
  }
}
