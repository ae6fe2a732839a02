package org.ixbetec.openapiext

import com.intellij.openapi.vfs.*
import java.nio.file.*

val VirtualFile.pathAsPath: Path get() = Path.of(path)
