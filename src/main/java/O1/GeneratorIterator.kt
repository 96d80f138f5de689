/*
 * Produces Ints lazily: the first value is random, and each later value is asked of the sequence
 * using the previously returned value, computed only when hasNext or next finds no value ready.
 */
package O1

import kotlin.random.Random

class GeneratorIterator internal constructor(val sequence: GeneratorSequence<Int>) : Iterator<Int> {
    private var nextValue: Int? = null

    // -2: not started, -1: next value pending, 0: exhausted, 1: value ready
    private var nextState = -2

    private fun calcNext() {
        nextValue =
            if (nextState == -2) {
                // The range is 65536 through Int.MAX_VALUE, since 65536 + 2147418111 = 2147483647.
                65536 + Random.nextInt(2147418112)
            } else {
                sequence.getNextValue(nextValue!!)
            }
        nextState = 1
    }

    override operator fun hasNext(): Boolean {
        if (nextState < 0) calcNext()
        return nextState == 1
    }

    override operator fun next(): Int {
        if (nextState < 0) calcNext()
        if (nextState == 0) throw NoSuchElementException()
        val result = nextValue!!
        nextState = -1
        return result
    }
}
