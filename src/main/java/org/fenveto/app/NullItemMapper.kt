package org.fenveto.app

/**
 * Returns null for every argument; Nothing? fits any nullable result type.
 */
object NullItemMapper : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
