/*
 * A single object implementing the platform FileType interface, with no members of its own.
 */
package org.ixbetec.lang

import com.intellij.openapi.fileTypes.FileType

object RsFileType : FileType
