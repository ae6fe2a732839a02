// Stand-in for the IDE's plug-in descriptor loading: reads META-INF/plugin.xml from the class path
// and creates the classes it registers.
package com.intellij.openapi.extensions

import org.w3c.dom.Element
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.DocumentBuilderFactory

/** One registered element of the descriptor: its tag's attributes and its own XML element. */
class ExtensionBean(val qualifiedName: String, val element: Element) {
    fun attribute(name: String): String? = element.getAttribute(name).takeIf { it.isNotEmpty() }

    /** The registered class: the attribute `implementation`, `implementationClass`, `instance`, `class` or `serviceImplementation`. */
    val className: String?
        get() = listOf("implementation", "implementationClass", "instance", "class", "serviceImplementation")
            .firstNotNullOfOrNull { attribute(it) }

    fun <T> instance(): T = PluginDescriptor.instance(className ?: error("No class in $qualifiedName"))
}

object PluginDescriptor {
    private val document: Element by lazy {
        val stream = PluginDescriptor::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml")
            ?: error("META-INF/plugin.xml is not on the class path")
        stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it).documentElement }
    }
    private val instances = ConcurrentHashMap<String, Any>()

    private fun Element.childElements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

    /** Every element of `<extensions defaultExtensionNs="ns">` as `ns.tag`. */
    val extensions: List<ExtensionBean> by lazy {
        document.childElements().filter { it.tagName == "extensions" }.flatMap { group ->
            val ns = group.getAttribute("defaultExtensionNs")
            group.childElements().map { ExtensionBean(if (ns.isEmpty()) it.tagName else "$ns.${it.tagName}", it) }
        }
    }

    /** Listener registrations of `<applicationListeners>` or `<projectListeners>`. */
    fun listeners(group: String): List<ExtensionBean> =
        document.childElements().filter { it.tagName == group }
            .flatMap { it.childElements() }.map { ExtensionBean(group, it) }

    /** Names of the extension points this plug-in declares. */
    val extensionPoints: List<String> by lazy {
        val id = document.childElements().firstOrNull { it.tagName == "id" }?.textContent?.trim()
        document.childElements().filter { it.tagName == "extensionPoints" }.flatMap { it.childElements() }
            .map { ep -> ep.getAttribute("qualifiedName").ifEmpty { "$id.${ep.getAttribute("name")}" } }
    }

    fun extensions(epName: String): List<ExtensionBean> = extensions.filter { it.qualifiedName == epName }

    /** One shared instance per class; a Kotlin object gives its INSTANCE. */
    @Suppress("UNCHECKED_CAST")
    fun <T> instance(className: String): T = instances.computeIfAbsent(className) { create<Any>(it) } as T

    @Suppress("UNCHECKED_CAST")
    fun <T> create(className: String, vararg args: Any): T {
        val cls = Class.forName(className)
        cls.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }
            ?.let { return it.get(null) as T }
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

    /** Adds [extension], as another plug-in or a test does, until the result is closed. */
    fun registerExtension(extension: T): AutoCloseable {
        val entry = name to extension
        added += entry
        return AutoCloseable { added -= entry }
    }

    companion object {
        private val added = java.util.concurrent.CopyOnWriteArrayList<Pair<String, Any>>()
        fun <T : Any> create(name: String): ExtensionPointName<T> = ExtensionPointName(name)
    }
}
