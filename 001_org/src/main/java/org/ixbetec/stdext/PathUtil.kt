package org.ixbetec.stdext

import java.nio.file.Path
import java.nio.file.Paths

fun String.toPath(): Path = Paths.get(this)
