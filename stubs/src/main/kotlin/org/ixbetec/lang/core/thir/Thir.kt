// Stand-in for the Rust language core's typed HIR helpers: the variants of a struct or enum.
package org.ixbetec.lang.core.thir

import org.ixbetec.lang.core.psi.*
import org.ixbetec.lang.core.psi.ext.*

fun RsStructOrEnumItemElement.variant(index: Int): RsFieldsOwner? =
  if (this is RsEnumItem) enumBody?.enumVariantList?.getOrNull(index) else (this as? RsFieldsOwner)?.takeIf { index == 0 }
