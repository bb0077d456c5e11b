/*
 * Comparator that defers to a wrapped comparator and, on a tie, orders SquadPlayer values by
 * jersey number, treating non-numeric jerseys as 99.
 */
package mx.syvibex.app.data

private class JerseyThenByComparator<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            val p1 = a as SquadPlayer
            val p2 = b as SquadPlayer
            compareValues(p1.jersey.toIntOrNull() ?: 99, p2.jersey.toIntOrNull() ?: 99)
        }
    }
}
