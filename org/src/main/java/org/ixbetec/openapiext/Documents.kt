package org.ixbetec.openapiext

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile

/** The file's document; null for a folder. */
fun VirtualFile.getDocument(): Document? = if (isDirectory) null else Document(readText())
