/*
 * Renders the library row at a given index, marked saved when any saved material shares its id.
 */
package org.fenveto.app

import androidx.compose.runtime.Composable

@Composable
private fun LibraryItemContent(items: List<Material>, saved: List<Material>, open: (Material) -> Unit, save: (Material) -> Unit, index: Int) {
    val material = items[index]
    val savedItem = saved.any { it.id == material.id }
    MaterialRow(material, savedItem, { open(material) }, { save(material) })
}
