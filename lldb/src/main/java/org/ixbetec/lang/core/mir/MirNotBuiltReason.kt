package org.ixbetec.lang.core.mir

/** Why a body has no MIR, in words for the user. */
class MirNotBuiltReason(val text: String) {
    override fun toString() = text
}
