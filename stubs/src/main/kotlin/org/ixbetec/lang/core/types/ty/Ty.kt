// Stand-in for the Rust language core's types: the primitive ones.
package org.ixbetec.lang.core.types.ty

abstract class Ty
open class TyPrimitive(val name: String) : Ty()
open class TyInteger(name: String) : TyPrimitive(name) {
  object I64 : TyInteger("i64")
}
object TyBool : TyPrimitive("bool")
object TyNever : TyPrimitive("!")
