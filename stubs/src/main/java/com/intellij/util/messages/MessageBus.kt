// Stand-in for the host IDE.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L>(private val name: String, val listenerClass: Class<L>) {
  override fun toString() = name
}

/** A message sent on a bus reaches its subscribers, then those of its child buses (the projects' ones). */
class MessageBus(private val parent: MessageBus?) {
  private val children = CopyOnWriteArrayList<MessageBus>()
  internal val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  init {
    parent?.children?.add(this)
  }

  fun connect(parentDisposable: Disposable) = MessageBusConnection(this).also { Disposer.register(parentDisposable, it) }

  fun connect(scope: CoroutineScope) =
    MessageBusConnection(this).also { connection -> scope.coroutineContext.job.invokeOnCompletion { connection.dispose() } }

  fun <L> syncPublisher(topic: Topic<L>): L = topic.listenerClass.cast(
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      deliver(topic, method, args ?: emptyArray())
      null
    })

  private fun deliver(topic: Topic<*>, method: Method, args: Array<Any?>) {
    for ((subscribedTopic, handler) in subscribers) {
      if (subscribedTopic !== topic) continue
      try {
        method.invoke(handler, *args)
      }
      catch (e: InvocationTargetException) {
        // Here the first handler that throws stops delivery to the remaining handlers, while the
        // IDE's bus keeps delivering and rethrows afterwards.
        throw e.cause ?: e
      }
    }
    children.forEach { it.deliver(topic, method, args) }
  }

  fun dispose() {
    parent?.children?.remove(this)
  }
}

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  private val subscriptions = mutableListOf<Pair<Topic<*>, Any>>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    val subscription = topic to handler
    subscriptions += subscription
    bus.subscribers += subscription
  }

  override fun dispose() {
    bus.subscribers.removeAll(subscriptions.toSet())
  }
}
