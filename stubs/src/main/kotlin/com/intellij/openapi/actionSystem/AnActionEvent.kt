// Stand-in for the IDE's action event: the project the action runs in.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project

class AnActionEvent(val project: Project?)
