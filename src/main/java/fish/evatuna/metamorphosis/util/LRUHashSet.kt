package fish.evatuna.metamorphosis.util

/**
 * A set that holds at most maxSize elements; adding past that drops the least recently added or
 * looked-up one. Safe to share between threads.
 */
class LRUHashSet<T>(private val maxSize: Int = 10000) {
    private val map = object : LinkedHashMap<T, Boolean>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<T, Boolean>): Boolean = size > maxSize
    }

    @Synchronized
    fun add(element: T) {
        map[element] = true
    }

    @Synchronized
    fun has(element: T): Boolean = map[element] != null
}
