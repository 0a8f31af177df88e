/*
 * Content-type function that returns null for every item.
 */
package org.fenveto.app

internal object DefaultContentType : Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? = null

}
