package org.fenveto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Row for the material at a list index, marked when it is among the saved ones. */
internal class MaterialItemContent(
    private val items: List<Material>,
    private val saved: List<Material>,
    private val open: (Material) -> Unit,
    private val save: (Material) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val material = items[index]
        // Saved state compares ids, not whole objects. Each callback is remembered per callback
        // and material, so recomposition reuses the same lambda until either changes.
        MaterialRow(
            material,
            saved.any { it.id == material.id },
            remember(open, material) { { open(material) } },
            remember(save, material) { { save(material) } },
        )
    }
}
