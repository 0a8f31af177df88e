package org.fenveto.app

/**
 * Default content type: every item gets the same (null) type, whatever its value, so all rows share
 * one content type.
 */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
