// Stand-in for the ktor library's concurrent map: a ConcurrentHashMap.
package io.ktor.util.collections

import java.util.concurrent.ConcurrentHashMap

class ConcurrentMap<K : Any, V : Any> : MutableMap<K, V> by ConcurrentHashMap()
