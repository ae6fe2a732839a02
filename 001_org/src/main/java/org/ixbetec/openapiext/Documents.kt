package org.ixbetec.openapiext

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile

private val DOCUMENT_KEY = Key.create<Document>("org.ixbetec.openapiext.document")

/**
 * The file's document, read from disk on first use and kept with the file, so range markers made
 * in it stay with it. Null for a folder.
 */
fun VirtualFile.getDocument(): Document? =
    if (isDirectory) null else getUserData(DOCUMENT_KEY) ?: Document(readText()).also { putUserData(DOCUMENT_KEY, it) }
