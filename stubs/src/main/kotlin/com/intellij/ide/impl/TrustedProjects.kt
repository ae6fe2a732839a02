// Stand-in for the IDE's project trust: the host trusts the folders the user opens with it.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project

object TrustedProjects {
    @JvmStatic
    fun isTrusted(project: Project): Boolean = !project.isDefault
}
