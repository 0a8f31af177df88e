/*
 * Content-type lambda for lazy lists that yields null for every index.
 */
package org.fenveto.app

internal class PdfWorkshopItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
