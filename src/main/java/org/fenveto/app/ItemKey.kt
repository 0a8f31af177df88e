/*
 * Adapts a per-item key function to take a list index instead.
 */
package org.fenveto.app

private class ItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
