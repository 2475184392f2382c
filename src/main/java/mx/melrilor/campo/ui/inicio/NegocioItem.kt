package mx.melrilor.campo.ui.inicio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.remember

import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.producto
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.tema.Nx

/**
 * Draws items[index] as a prospect card. The product name is null when the business has no product
 * id, or when neither the catalog nor the theme knows that id.
 */
internal class NegocioItem(
    private val items: List<Negocio>,
    private val abrirNegocio: (Negocio) -> Unit,
    private val campo: CampoViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    // Item content as a composable; invoke() runs it with the caller's composer.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val negocio: Negocio = items[index]
        val productoId = negocio.producto
        // Catalog name first, falling back to the theme's known names
        val nombreProducto: String? = if (productoId != null)
            campo.config.productos
                .firstOrNull { it.id == productoId }
                ?.nombre
                ?: Nx.nombres[productoId]
        else
            null
        val alTocarProspecto = remember(abrirNegocio, negocio) {
            { abrirNegocio(negocio) }
        }
        TarjetaProspecto(negocio, nombreProducto, alTocarProspecto)
    }

    /**
     * At runtime a composable lambda takes the composer and changed flags after its own
     * parameters, and this call relies on that. Changing content's parameters breaks the call.
     * (A cast to the 4-argument function type fails: Kotlin takes a ComposableLambda for a
     * 2-argument function.)
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (content as ComposableLambda).invoke(scope, index, composer, changed)
    }
}
