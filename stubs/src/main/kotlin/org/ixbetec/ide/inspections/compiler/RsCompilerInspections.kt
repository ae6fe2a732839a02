// Stand-in for the Rust plug-in's compiler-error inspections: they report nothing.
package org.ixbetec.ide.inspections.compiler

import org.ixbetec.ide.inspections.*

class RsIncorrectFunctionArgumentCountInspection : RsCheck()
class RsNonExistentFieldAccessInspection : RsCheck()
class RsReferenceIsNotPublicInspection : RsCheck()
class RsReturnMustHaveValueInspection : RsCheck()
class RsTypePlaceholderIsForbiddenInspection : RsCheck()
