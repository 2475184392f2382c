package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Producto
import mx.melrilor.campo.ui.ChipsProductos
import mx.melrilor.campo.ui.Etiqueta
import mx.melrilor.campo.ui.tema.Nx

@Composable
private fun EstadoHub(
    negocio: Negocio,
    enCamino: Boolean,
    abrir: () -> Unit,
    mandar: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Order matters: enHub is checked before enCamino, so a business already in the Hub shows
        // its label even while a send is still pending. A pending send shows only the notice, so
        // "Mandar al Hub" cannot be tapped a second time.
        when {
            negocio.enHub -> {
                Etiqueta("En el Hub", Nx.cyan)
                // The weighted spacer pushes the Hub button to the far end of the row.
                Spacer(Modifier.weight(1f))
                // Sin enlace de Hub no hay nada que abrir: el botón se oculta.
                if (negocio.enlaceHub != null) {
                    TextButton(onClick = abrir) { Text("Agenda en el Hub") }
                }
            }
            enCamino ->
                Text(
                    "Se manda al Hub en cuanto haya señal.",
                    color = Nx.warn,
                    style = MaterialTheme.typography.bodySmall,
                )
            else ->
                OutlinedButton(onClick = mandar) { Text("Mandar al Hub") }
        }
    }
}

/**
 * Selección del producto de interés para enviar al embudo del Hub. Un producto es
 * obligatorio: el botón "Enviar" se habilita solo con un chip elegido.
 */
@Composable
private fun DialogoHub(
    productos: List<Producto>,
    inicial: String?,
    alCerrar: () -> Unit,
    alMandar: (String) -> Unit,
) {
    // Seeded from inicial only when the dialog enters composition. A later change to inicial does
    // not reset a selection made while it stays open.
    var seleccion by remember { mutableStateOf(inicial) }
    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            TextButton(
                onClick = { seleccion?.let(alMandar) },
                enabled = seleccion != null,
            ) { Text("Enviar") }
        },
        dismissButton = { TextButton(onClick = alCerrar) { Text("Cancelar") } },
        title = { Text("Mandar al Hub") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Se abre su oportunidad en el embudo como «contactado». " +
                        "¿Qué producto le interesa?",
                    color = Nx.soft,
                )
                // Tocar el chip ya elegido lo deselecciona.
                ChipsProductos(productos, seleccionados = listOfNotNull(seleccion)) { valor ->
                    seleccion = if (seleccion == valor) null else valor
                }
            }
        },
    )
}
