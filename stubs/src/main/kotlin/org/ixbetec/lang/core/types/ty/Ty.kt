// Stand-in for the Rust language core's types: the primitive ones.
package org.ixbetec.lang.core.types.ty

abstract class Ty

open class TyPrimitive(val name: String) : Ty() {
    override fun toString() = name
}

open class TyInteger(name: String) : TyPrimitive(name) {
    class I64 private constructor() : TyInteger("i64") {
        companion object {
            val INSTANCE = I64()
        }
    }
}

object TyBool : TyPrimitive("bool")

object TyNever : TyPrimitive("!")
