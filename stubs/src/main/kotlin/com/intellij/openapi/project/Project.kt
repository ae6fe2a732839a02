// Stand-in for the IDE's project model: a project is a folder opened by the stand-in host, with its own services and a coroutine scope.
package com.intellij.openapi.project

import com.intellij.openapi.extensions.*
import com.intellij.openapi.util.*
import kotlinx.coroutines.*
import java.nio.file.*
import java.util.concurrent.*

open class Project(val basePath: String?, val isDefault: Boolean = false) : UserDataHolderBase() {
  val name: String get() = basePath?.let { Path.of(it).fileName?.toString() } ?: "Default"
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = ConcurrentHashMap<Class<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getService(cls: Class<T>): T = services.computeIfAbsent(cls) {
    val withProject = cls.declaredConstructors.any { c -> c.parameterCount == 1 && c.parameterTypes[0].isInstance(this) }
    if (withProject) PluginDescriptor.create(cls.name, this) else PluginDescriptor.create(cls.name)
  } as T

  val isDisposed: Boolean get() = false

  override fun toString(): String = "Project($name)"
}

class ProjectManager {
  val defaultProject: Project = Project(null, isDefault = true)


  companion object {
    private val instance = ProjectManager()
    fun getInstance(): ProjectManager = instance
  }
}
