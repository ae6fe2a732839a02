package org.ixbetec.stdext

import java.nio.file.*

fun String.toPath(): Path = Path.of(this)
