/*
 * Shows a modal bottom sheet for recording a visit to a business: whether it happened, which
 * product was offered, how it ended, notes, and whether to open an opportunity in the Hub. Every
 * field lives in rememberSaveable state inside VisitaHoja and leaves it only through alGuardar
 * when the save button is pressed. Dismissing the sheet calls alCerrar and passes nothing. The
 * visible sections and the values sent depend on whether the visit is marked HECHA.
 */
package mx.melrilor.campo.ui.visita

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Producto
import mx.melrilor.campo.ui.ChipsProductos
import mx.melrilor.campo.ui.EstadoNegocio
import mx.melrilor.campo.ui.EstadoVisita
import mx.melrilor.campo.ui.Seccion
import mx.melrilor.campo.ui.telefonoWhatsApp
import mx.melrilor.campo.ui.tema.Nx

/**
 * Each result state is paired with its chip label, and the list order is the chip order. The chips
 * store the state's id in resultado, not the enum itself.
 */
private val RESULTADOS =
    listOf(
        EstadoNegocio.INTERESADO to "Le interesa",
        EstadoNegocio.CLIENTE to "Ya compró",
        EstadoNegocio.VISITADO to "Volver después",
        EstadoNegocio.DESCARTADO to "No le interesa",
    )

/**
 * enLinea only changes the hint text. productos feeds the product chips, while negocio supplies
 * the default product, the phone and the Hub flag.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VisitaHoja(
    negocio: Negocio,
    productos: List<Producto>,
    enLinea: Boolean,
    alCerrar: () -> Unit,
    /** estadoVisita es el id de un EstadoVisita; producto y resultado van en null si la visita no se
     * hizo. enviarHubWhatsApp = abrir la oportunidad en el Hub (entra como "contactado"). */
    alGuardar: (
        estadoVisita: String,
        notas: String,
        producto: String?,
        resultado: String?,
        enviarHubWhatsApp: Boolean,
    ) -> Unit,
) {
    // Starts as HECHA, so the product and result sections are visible as soon as the sheet opens.
    var estadoVisita by rememberSaveable { mutableStateOf(EstadoVisita.HECHA.id) }
    // Preselects the business's first product. If negocio.productos is empty this is null, and the
    // Hub row stays hidden until a product is tapped.
    var producto by rememberSaveable { mutableStateOf(negocio.productos.firstOrNull()) }
    var resultado by rememberSaveable { mutableStateOf<String?>(null) }
    var notas by rememberSaveable { mutableStateOf("") }
    // Default del toggle: encendido solo si le interesó y aún no está en el Hub.
    var agregarHub by rememberSaveable { mutableStateOf<Boolean?>(null) }

    // Derived on every recomposition from the state above, so nothing here needs to be kept in
    // sync by hand.
    val hecha = estadoVisita == EstadoVisita.HECHA.id
    // True only when negocio.telefono is non-null and telefonoWhatsApp returns non-null for it.
    val tieneWhatsApp = negocio.telefono?.let { telefonoWhatsApp(it) } != null
    // CLIENTE counts as interested too, so "Ya compró" also turns the Hub switch on by default.
    val interesado = resultado == EstadoNegocio.INTERESADO.id || resultado == EstadoNegocio.CLIENTE.id
    val enviarWhatsApp = hecha && producto != null && tieneWhatsApp
    // A null agregarHub means the user never touched the switch, so the default is used. For
    // example, with CLIENTE selected and enHub false, the switch shows on. Once toggled, the
    // user's choice wins even if the result changes. When enviarWhatsApp is false the switch reads
    // false, but the stored choice comes back if the conditions are met again.
    val hubChecked = if (enviarWhatsApp) agregarHub ?: (interesado && !negocio.enHub) else false

    // skipPartiallyExpanded makes the sheet open fully instead of stopping half-way.
    ModalBottomSheet(onDismissRequest = alCerrar, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Nx.panel) {
        // The content scrolls, and the navigation-bar and IME insets pad it so the notes field and
        // button can be scrolled above the keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .imePadding(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Visita a ${negocio.nombre}", style = MaterialTheme.typography.titleMedium)
            Text(
                if (enLinea) "Se guarda con la hora y el lugar donde estás." else "Sin señal: se guarda en el teléfono y sube sola cuando haya internet.",
                style = MaterialTheme.typography.bodySmall,
                color = Nx.soft,
            )

            Seccion("¿Cómo te fue?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = hecha,
                    onClick = { estadoVisita = EstadoVisita.HECHA.id },
                    label = { Text("La vi") },
                )
                // Choosing NO_ESTABA only hides the sections below. The product and result stay in
                // state, and the Button sends null for them.
                FilterChip(
                    selected = estadoVisita == EstadoVisita.NO_ESTABA.id,
                    onClick = { estadoVisita = EstadoVisita.NO_ESTABA.id },
                    label = { Text("No estaba") },
                )
            }

            if (hecha) {
                Seccion("¿Qué le ofreciste?")
                // Single selection: tapping the chosen product clears it, and tapping another
                // replaces it. elegidos therefore holds zero or one id.
                ChipsProductos(productos = productos, elegidos = listOfNotNull(producto), alTocar = { id -> producto = if (producto == id) null else id })
                Seccion("¿Cómo quedó?")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping the selected result again clears it, so resultado can go back to
                    // null.
                    RESULTADOS.forEach { (estado, etiqueta) ->
                        FilterChip(
                            selected = resultado == estado.id,
                            onClick = { resultado = if (resultado == estado.id) null else estado.id },
                            label = { Text(etiqueta) },
                        )
                    }
                }
                // With a product chosen inside a HECHA visit, enviarWhatsApp reduces to
                // tieneWhatsApp. The switch is therefore disabled here only when there is no
                // usable phone.
                if (producto != null) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f).padding(end = 12.dp)) {
                            Text("Abrir oportunidad en el Hub", style = MaterialTheme.typography.titleSmall)
                            Text(
                                when {
                                    // The missing-phone case is checked first, so its message wins
                                    // even when the business is already in the Hub.
                                    !tieneWhatsApp -> "Anota su teléfono en la ficha para poder mandarlo."
                                    negocio.enHub -> "Ya está en el Hub; se le agrega este producto."
                                    else -> "Entra como «contactado»: no le llega la bienvenida automática de WhatsApp."
                                },
                                style = MaterialTheme.typography.bodySmall,
                                color = Nx.soft,
                            )
                        }
                        Switch(checked = hubChecked, onCheckedChange = { agregarHub = it }, enabled = enviarWhatsApp)
                    }
                }
            }

            OutlinedTextField(
                value = notas,
                onValueChange = { notas = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                label = { Text("Notas (opcional)") },
                placeholder = { Text(if (hecha) "Le interesa, volver el viernes con la demo" else "Abre a las 10") },
                minLines = 3,
            )

            // Notes are trimmed before sending. hubChecked is already false whenever
            // enviarWhatsApp is false, so NO_ESTABA always sends null product, null result and
            // false.
            Button(
                onClick = { alGuardar(estadoVisita, notas.trim(), if (hecha) producto else null, if (hecha) resultado else null, hubChecked) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp)
                    .height(52.dp),
            ) { Text("Guardar visita") }
        }
    }
}
