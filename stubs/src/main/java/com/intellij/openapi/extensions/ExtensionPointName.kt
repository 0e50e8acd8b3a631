// Stand-in for the host IDE.
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Extensions of every META-INF/plugin.xml on the class path, read once: an element naming a class
 * gives an instance of it, any other element the map of its attributes.
 */
class ExtensionPointName<T> private constructor(private val name: String) {
  /**
   * An unknown name gives an empty list here, while the IDE throws for a missing extension point.
   */
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T> get() = (extensions[name] ?: emptyList()) as List<T>

  companion object {
    private val extensions: Map<String, List<Any>> by lazy {
      val result = HashMap<String, MutableList<Any>>()
      for (descriptor in ExtensionPointName::class.java.classLoader.getResources("META-INF/plugin.xml")) {
        val sections = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor.toString()).getElementsByTagName("extensions")
        for (i in 0 until sections.length) {
          val section = sections.item(i) as Element
          var node = section.firstChild
          while (node != null) {
            if (node is Element) result.getOrPut(section.getAttribute("defaultExtensionNs") + "." + node.tagName) { mutableListOf() } += instantiate(node)
            node = node.nextSibling
          }
        }
      }
      result
    }

    private fun instantiate(extension: Element): Any {
      val classAttribute = listOf("implementation", "instance", "implementationClass").firstOrNull(extension::hasAttribute)
      if (classAttribute != null) return Class.forName(extension.getAttribute(classAttribute)).getDeclaredConstructor().newInstance()
      val attributes = extension.attributes
      return (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
    }

    @JvmStatic
    fun <T> create(name: String) = ExtensionPointName<T>(name)
  }
}
