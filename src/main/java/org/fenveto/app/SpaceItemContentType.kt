/*
 * Adapts an item-based content-type function to an index-based lookup over a fixed list.
 */
package org.fenveto.app

internal class SpaceItemContentType(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
