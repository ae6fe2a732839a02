// Stand-in for the IDE's logger: warnings and errors go to standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun info(message: String) = System.err.println("INFO [$category] $message")
  fun warn(message: String) = System.err.println("WARN [$category] $message")
  fun error(message: String) = System.err.println("ERROR [$category] $message")

  companion object {
    fun getInstance(cls: Class<*>): Logger = Logger(cls.simpleName)
  }
}
