/*
 * Maps a list index to typeOf applied to that element.
 */
package org.fenveto.app

internal class ContentTypeLookup(private val typeOf: (Any?) -> Any?, private val source: List<*>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = typeOf(source[index])

}
