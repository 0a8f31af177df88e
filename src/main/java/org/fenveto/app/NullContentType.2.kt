package org.fenveto.app

/**
 * Gives every item the same null content type, whatever its value.
 */
private object NullContentType : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
