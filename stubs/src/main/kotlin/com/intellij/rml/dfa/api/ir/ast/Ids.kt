// Stand-in for the engine's ids of variables and objects (statements).
package com.intellij.rml.dfa.api.ir.ast

import com.intellij.rml.dfa.atttributes.*

data class VarID(val attribute: Attribute)

data class ObjectID(val attribute: Attribute)
