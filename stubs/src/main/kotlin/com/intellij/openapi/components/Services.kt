// Stand-in for the IDE's service lookup.
package com.intellij.openapi.components

import com.intellij.openapi.application.*
import com.intellij.openapi.project.*

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
