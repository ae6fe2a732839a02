// Stand-in for the IDE's plug-in descriptor loading: reads META-INF/plugin.xml from the class path and creates the classes it registers.
package com.intellij.openapi.extensions

import org.w3c.dom.*
import java.util.concurrent.*
import javax.xml.parsers.*

class ExtensionBean(val qualifiedName: String, val element: Element) {
  fun attribute(name: String): String? = element.getAttribute(name).takeIf { it.isNotEmpty() }

  val className: String?
    get() = listOf("implementation", "implementationClass", "class", "serviceImplementation").firstNotNullOfOrNull { attribute(it) }

  fun <T> instance(): T = PluginDescriptor.instance(className ?: error("No class in $qualifiedName"))
}

object PluginDescriptor {
  private val document: Element by lazy {
    // Only the first plugin.xml on the class path is read, where the IDE merges the descriptors of
    // every loaded plug-in.
    PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")!!
      .use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
  }
  private val instances = ConcurrentHashMap<String, Any>()

  private fun Element.childElements(tag: String? = null): List<Element> =
    (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

  private val extensions: List<ExtensionBean> by lazy {
    document.childElements("extensions").flatMap { group ->
      group.childElements().map { ExtensionBean(group.getAttribute("defaultExtensionNs") + "." + it.tagName, it) }
    }
  }

  fun listeners(group: String): List<ExtensionBean> =
    document.childElements(group).flatMap { it.childElements() }.map { ExtensionBean(group, it) }

  fun extensions(epName: String): List<ExtensionBean> = extensions.filter { it.qualifiedName == epName }

  @Suppress("UNCHECKED_CAST")
  fun <T> instance(className: String): T = instances.computeIfAbsent(className) { create<Any>(it) } as T

  @Suppress("UNCHECKED_CAST")
  fun <T> create(className: String, vararg args: Any): T {
    val cls = Class.forName(className)
    cls.declaredFields.firstOrNull { it.name == "INSTANCE" }?.let { return it.get(null) as T }
    val constructor = cls.declaredConstructors.first { c ->
      c.parameterCount == args.size && c.parameterTypes.zip(args).all { (t, a) -> t.isInstance(a) }
    }
    constructor.isAccessible = true
    return constructor.newInstance(*args) as T
  }
}

class ExtensionPointName<T : Any>(val name: String) {
  @Suppress("UNCHECKED_CAST")
  val extensionList: List<T>
    get() = PluginDescriptor.extensions(name).map { it.instance<T>() } + added.filter { it.first == name }.map { it.second as T }

  /**
   * Returns an AutoCloseable that unregisters it, where the IDE instead takes a Disposable parent.
   */
  fun registerExtension(extension: T): AutoCloseable {
    val entry = name to extension
    added += entry
    return AutoCloseable { added -= entry }
  }

  companion object {
    private val added = CopyOnWriteArrayList<Pair<String, Any>>()
    fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
  }
}
