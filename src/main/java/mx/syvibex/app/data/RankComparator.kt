/*
 * Orders StandingRow values by ascending rank; any other type fails the cast.
 */
package mx.syvibex.app.data

private class RankComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as StandingRow).rank, (b as StandingRow).rank)
    }
}
