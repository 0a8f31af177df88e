package org.fenveto.app

/** Maps a list index (a position) to the key of the item at that index. */
internal class ItemKeyLookup(
    private val key: (Material) -> Any,
    private val items: List<Material>,
) : (Int) -> Any {
    /**
     * An index outside items throws; no bounds check is made here.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
