/*
 * Keeps up to a fixed number of reusable instances in an array used as a stack, 256 by default.
 * Release pushes onto the top slot and acquire pops it, so the most recently released instance is
 * handed out first.
 */
package M

class SimplePool<T : Any> {
    private val pool: Array<Any?>
    private var size: Int = 0

    constructor(maxPoolSize: Int) {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        pool = arrayOfNulls<Any>(maxPoolSize)
    }

    constructor() {
        pool = arrayOfNulls<Any>(256)
    }

    fun acquire(): T? {
        if (size > 0) {
            val lastPooledIndex = size - 1

            @Suppress("UNCHECKED_CAST")
            val instance = pool[lastPooledIndex] as T
            // Clearing the slot drops the pool's reference, so an acquired instance is held only
            // by its caller.
            pool[lastPooledIndex] = null
            size--
            return instance
        }
        return null
    }

    fun release(instance: T) {
        // When the pool is full, the instance is silently dropped; releaseUnique reports the same
        // case by returning false.
        if (size < pool.size) {
            pool[size] = instance
            size++
        }
    }

    /**
     * 如果不在，则释放
     *
     * @throws [IllegalStateException] 如果有重复的
     * @return [Boolean]
     */
    fun releaseUnique(instance: T): Boolean {
        for (i in 0..<size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }

        if (size < pool.size) {
            pool[size] = instance
            size++
            return true
        }

        return false
    }
}
