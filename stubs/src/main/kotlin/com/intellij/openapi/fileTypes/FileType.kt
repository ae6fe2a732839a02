// Stand-in for the IDE's file types.
package com.intellij.openapi.fileTypes

interface FileType
