// Stand-in for the Rust language core's constants: a value, known or not.
package org.ixbetec.lang.core.types.consts

class Const(val value: Long?)

fun Const.asLong(): Long? = value
