package org.fenveto.app

/**
 * Maps a position to its item's key. An out-of-range index throws.
 */
internal class ItemKeyLookup(private val keyOf: (Any?) -> Any?, private val source: List<*>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = keyOf(source[index])

}
