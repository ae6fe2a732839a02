// Stand-in for the IDE's virtual file system: files are plain paths on the local disk.
package com.intellij.openapi.vfs

import com.intellij.openapi.util.*
import java.nio.file.*

class VirtualFile private constructor(val nioPath: Path) : UserDataHolderBase() {
  val path: String get() = nioPath.toString()
  val name: String get() = nioPath.fileName?.toString() ?: path
  val isDirectory: Boolean get() = Files.isDirectory(nioPath)
  // Checks the disk on each call, where the IDE answers from its file system snapshot, which
  // changes only when refreshed.
  val isValid: Boolean get() = Files.exists(nioPath)
  val parent: VirtualFile? get() = nioPath.parent?.let { forPath(it) }
  val children: List<VirtualFile>
    get() = if (isDirectory) Files.list(nioPath).use { s -> s.sorted().map { forPath(it) }.toList() } else emptyList()

  fun findChild(name: String): VirtualFile? = nioPath.resolve(name).takeIf { Files.exists(it) }?.let { forPath(it) }
  fun readText(): String = Files.readString(nioPath)
  fun toNioPath(): Path = nioPath

  override fun equals(other: Any?): Boolean = other is VirtualFile && other.nioPath == nioPath
  override fun hashCode(): Int = nioPath.hashCode()
  override fun toString(): String = path

  companion object {
    private val files = java.util.concurrent.ConcurrentHashMap<Path, VirtualFile>()

    fun forPath(path: Path): VirtualFile {
      val normalized = path.toAbsolutePath().normalize()
      return files.computeIfAbsent(normalized) { VirtualFile(it) }
    }
  }
}

class VirtualFileManager {
  fun findFileByNioPath(path: Path): VirtualFile? =
    if (Files.exists(path)) VirtualFile.forPath(path) else null

  companion object {
    private val instance = VirtualFileManager()
    fun getInstance(): VirtualFileManager = instance
  }
}
