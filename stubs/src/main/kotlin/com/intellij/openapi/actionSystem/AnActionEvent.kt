// Stand-in for the IDE's action event.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.*

class AnActionEvent(val project: Project?)
