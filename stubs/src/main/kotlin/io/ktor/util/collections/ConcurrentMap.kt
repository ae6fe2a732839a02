// Stand-in for the ktor library's concurrent map.
package io.ktor.util.collections

class ConcurrentMap<K : Any, V : Any> : MutableMap<K, V> by java.util.concurrent.ConcurrentHashMap()
