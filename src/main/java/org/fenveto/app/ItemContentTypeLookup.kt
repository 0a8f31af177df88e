package org.fenveto.app

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeLookup(
    private val contentType: (Material) -> Any?,
    private val items: List<Material>,
) : (Int) -> Any? {
    /**
     * A null from contentType is passed through as the type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
