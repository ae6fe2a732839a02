/*
 * Quick fix that simplifies an if expression given its condition's constant value.
 */
package com.jetbrains.rust.dfa.fixes

import org.ixbetec.ide.inspections.SimplifyFix
import org.ixbetec.lang.core.psi.RsIfExpr

class RsDfaSimplifyIfExprFix(element: RsIfExpr, conditionValue: Boolean) : SimplifyFix(element, conditionValue)
