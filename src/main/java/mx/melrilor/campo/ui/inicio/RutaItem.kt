package mx.melrilor.campo.ui.inicio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import mx.melrilor.campo.datos.Ruta
import mx.melrilor.campo.datos.Visita
import mx.melrilor.campo.ui.CampoViewModel
import mx.melrilor.campo.ui.tema.Nx

/**
 * Draws one route card that shows resolved stops over total stops. For example, 3 stops that are
 * "hecha" or "no_estaba" out of 5 show "3/5", and a route with no stops shows "0/0". Any other
 * estado counts only toward the total.
 */
internal class RutaItem(
    private val items: List<Ruta>,
    private val campo: CampoViewModel,
    private val abrirRuta: (Ruta) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    // Item content as a composable; invoke() runs it with the caller's composer.
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val ruta: Ruta = items[index]
        val paradas: List<Visita> = campo.paradas(ruta.id)
        // Stops already resolved: visited or business not found
        val hechas = paradas.count { it.estado == "hecha" || it.estado == "no_estaba" }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(abrirRuta, ruta) {
                { abrirRuta(ruta) }
            }),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Nx.panel),
        ) {
            Column(Modifier.padding(14.dp)) {
                Text(ruta.nombre, style = MaterialTheme.typography.titleSmall)
                Text("$hechas/${paradas.size}")
            }
        }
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
