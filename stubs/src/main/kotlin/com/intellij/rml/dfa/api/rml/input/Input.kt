// Stand-in for the engine's input domains and relations.
package com.intellij.rml.dfa.api.rml.input

object DomainInfo { val domainTypeManager = listOf("VarID", "ObjectID") }

object InputRelationsExtra { val relations = listOf("assign") }
