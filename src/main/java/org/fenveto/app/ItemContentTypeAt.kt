/*
 * Turns a per-item content-type function into a per-index one. The index must be a Number, and it
 * is used to read the matching list element.
 */
package org.fenveto.app

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Any?) -> Any? {
    override operator fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
