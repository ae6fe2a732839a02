package org.ixbetec.openapiext

import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path
import java.nio.file.Paths

val VirtualFile.pathAsPath: Path get() = Paths.get(path)
