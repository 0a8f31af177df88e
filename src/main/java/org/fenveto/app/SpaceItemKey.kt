/*
 * Adapts an item-based key function to an index-based lookup over a fixed list.
 */
package org.fenveto.app

internal class SpaceItemKey(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
