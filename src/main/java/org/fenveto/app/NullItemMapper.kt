/*
 * A shared function that ignores its item and always returns null.
 */
package org.fenveto.app

object NullItemMapper : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
