/*
 * Turns a per-item key lambda into a key lookup by list index.
 */
package org.fenveto.app

class ItemKeyMapper<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
