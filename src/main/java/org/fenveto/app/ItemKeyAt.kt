/*
 * Turns a per-item key function into a per-index one, reading items at an index that must be a
 * Number.
 */
package org.fenveto.app

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
