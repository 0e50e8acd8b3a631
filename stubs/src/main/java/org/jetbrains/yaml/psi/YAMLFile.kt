// Stand-in for the host IDE.
package org.jetbrains.yaml.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.error.YAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

/** A YAML file whose children are the key-values of its documents, read from its current text. */
class YAMLFile(manager: PsiManager, project: Project, file: VirtualFile) : PsiFile(manager, project, file) {
  override val children: Array<PsiElement>
    get() {
      val keyValues = mutableListOf<PsiElement>()
      try {
        for (document in Yaml().composeAll(text.reader())) keyValues += YAMLKeyValue.of(this, document, text)
      }
      catch (e: YAMLException) {
        // the key-values before the broken part stay
      }
      return keyValues.toTypedArray()
    }
}

class YAMLKeyValue private constructor(file: PsiFile, val keyText: String, val valueText: String, override val children: Array<PsiElement>) :
  PsiElement(file) {
  override fun accept(visitor: PsiElementVisitor) = if (visitor is YamlRecursivePsiElementVisitor) visitor.visitKeyValue(this) else super.accept(visitor)

  companion object {
    /** A key's value text: a scalar's value, or the text of a nested mapping or sequence. */
    fun of(file: PsiFile, node: Node, text: String): List<PsiElement> = when (node) {
      is MappingNode -> node.value.mapNotNull { tuple ->
        val key = tuple.keyNode as? ScalarNode ?: return@mapNotNull null
        val value = tuple.valueNode
        val valueText = if (value is ScalarNode) value.value else text.substring(value.startMark.index, value.endMark.index)
        YAMLKeyValue(file, key.value, valueText, of(file, value, text).toTypedArray())
      }
      is SequenceNode -> node.value.flatMap { of(file, it, text) }
      else -> emptyList()
    }
  }
}

open class YamlRecursivePsiElementVisitor : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) = element.children.forEach { it.accept(this) }

  open fun visitKeyValue(keyValue: YAMLKeyValue) = visitElement(keyValue)
}
