/*
 * Returns null for every item, so it fits the nullable content-type parameter rather than a key.
 */
package org.fenveto.app

internal object SpaceNullKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
