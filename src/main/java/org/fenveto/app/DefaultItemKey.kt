package org.fenveto.app

/**
 * A key function that returns null for every item, whatever it is.
 */
object DefaultItemKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? = null
}
