/*
 * Wraps IntProgression with step 1 as a closed integer range, adding start and end views,
 * membership tests and value equality.
 */
package app.range

public class IntRange(start: Int, endInclusive: Int) : IntProgression(start, endInclusive, 1) {
    public val start: Int get() = first

    public val endInclusive: Int get() = last

    override fun equals(other: Any?): Boolean {
        // All ranges with first > last compare equal, e.g. 5..3 equals the shared 1..0, and
        // hashCode gives each of them -1.
        return other is IntRange && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last)
    }

    override fun hashCode(): Int {
        return if (isEmpty()) -1 else 31 * first + last
    }

    override fun isEmpty(): Boolean = first > last

    override fun toString(): String = "${first}..${last}"

    public operator fun contains(value: Int): Boolean = first <= value && value <= last

    companion object {
        private val EMPTY: IntRange = IntRange(1, 0)
        val empty: IntRange get() = EMPTY
    }
}
