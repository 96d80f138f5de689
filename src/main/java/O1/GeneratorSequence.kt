/*
 * Wraps a step function so that GeneratorIterator, given this sequence, can ask for each value by
 * passing it the one before.
 */
package O1

/**
 * The endless sequence of ints that GeneratorIterator walks: a random first value, then each next
 * one is the step of the one before.
 */
class GeneratorSequence<T : Any>(private val step: (T) -> T) : Sequence<Int> {
    fun getNextValue(previous: T): T = step(previous)

    @Suppress("UNCHECKED_CAST")
    override fun iterator(): Iterator<Int> = GeneratorIterator(this as GeneratorSequence<Int>)
}
