/*
 * Binds one material to an open callback so it can be passed as a no-argument action.
 */
package org.fenveto.app

private class OpenMaterialAction(private val open: (Material) -> Unit, private val material: Material) : () -> Unit {
    override fun invoke() = open(material)
}
