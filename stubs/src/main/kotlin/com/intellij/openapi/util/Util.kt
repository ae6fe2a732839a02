// Stand-in for the IDE's small utility types: text ranges, typed keys and user data holders.
package com.intellij.openapi.util

import java.util.concurrent.*

data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  fun substring(text: String): String = text.substring(startOffset, endOffset)
  fun contains(offset: Int): Boolean = offset in startOffset until endOffset
  fun containsOffset(offset: Int): Boolean = offset in startOffset..endOffset
  fun shiftRight(delta: Int): TextRange = TextRange(startOffset + delta, endOffset + delta)

  companion object {
    // Unlike the platform's TextRange, which throws when the start is past the end, this stub
    // makes any range with no check.
    fun create(start: Int, end: Int): TextRange = TextRange(start, end)
  }
}

class Key<T>(private val name: String) {
  override fun toString(): String = name

  companion object {
    fun <T> create(name: String): Key<T> = Key(name)
  }
}

interface UserDataHolder {
  fun <T> getUserData(key: Key<T>): T?
  fun <T> putUserData(key: Key<T>, value: T?)
}

open class UserDataHolderBase : UserDataHolder {
  private val userData = ConcurrentHashMap<Key<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getUserData(key: Key<T>): T? = userData[key] as T?

  override fun <T> putUserData(key: Key<T>, value: T?) {
    if (value == null) userData.remove(key) else userData[key] = value
  }
}
