/*
 * A LinkedHashMap capped at max: a put that grows it past max evicts its head entry.
 */
package cache

/**
 * Drops its eldest entry once it holds more than [max] entries.
 */
class BoundedMap(private val max: Int, loadFactor: Float, accessOrder: Boolean) :
    LinkedHashMap<Any?, Any?>(max, loadFactor, accessOrder) {

    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any?, Any?>?): Boolean = size > max
}
