package org.fenveto.app

/** Default content type: every item gets the same (null) type. */
internal object NullContentType : (Any) -> Any? {
    /**
     * Returning null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any): Nothing? = null
}
