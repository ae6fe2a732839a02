// Stand-in for the Rust plug-in's compiler-error inspections: they report nothing.
package org.ixbetec.ide.inspections.compiler

import org.ixbetec.ide.inspections.RsSilentInspection

class RsIncorrectFunctionArgumentCountInspection : RsSilentInspection()
class RsNonExistentFieldAccessInspection : RsSilentInspection()
class RsReferenceIsNotPublicInspection : RsSilentInspection()
class RsReturnMustHaveValueInspection : RsSilentInspection()
class RsTypePlaceholderIsForbiddenInspection : RsSilentInspection()
