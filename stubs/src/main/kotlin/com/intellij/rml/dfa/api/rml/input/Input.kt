// Stand-in for the engine's input description: the domains and input relations the facts use.
package com.intellij.rml.dfa.api.rml.input

object DomainInfo {
    val domainTypeManager: List<String> = listOf("VarID", "ObjectID")
}

object InputRelationsExtra {
    val relations: List<String> = listOf("assign")
}
