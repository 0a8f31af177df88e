/*
 * Turns a per-item content type lambda into a lookup by list index.
 */
package org.fenveto.app

class ItemContentTypeMapper<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
