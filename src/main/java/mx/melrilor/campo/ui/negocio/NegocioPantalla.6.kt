package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import mx.melrilor.campo.datos.LecturaFachada
import mx.melrilor.campo.datos.TelefonoLeido
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.datos.formatoTelefono
import mx.melrilor.campo.ui.Dato
import mx.melrilor.campo.ui.colorDeNegocio
import mx.melrilor.campo.ui.getIcono
import mx.melrilor.campo.ui.tema.Nx

/** Muestra lo que se leyó en la foto de la fachada: teléfonos, nombres y giro sugeridos. */
@Composable
private fun LoQueSeLeyo(
    fachada: LecturaFachada,
    model: NegocioViewModel,
    formulario: Formulario,
    onEscogerTelefono: (TelefonoLeido) -> Unit,
    onQuitarTelefono: (TelefonoLeido) -> Unit,
    lada: String,
    onElegirNombre: (String) -> Unit,
    onElegirTipo: (TipoNegocio) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(start = 12.dp, end = 4.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Default.DocumentScanner,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Nx.cyan
            )
            // The header switches to a retry hint when nothing was read. The sections below check
            // their own lists, so they add nothing then.
            Text(
                text = if (fachada.vacia)
                    "No alcancé a leer teléfono ni letrero. Acércate un poco y toma otra."
                else
                    "Esto leí en la foto",
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                style = MaterialTheme.typography.labelLarge
            )
            // The close button stays in the header, so the reading can be dismissed even when
            // fachada.vacia.
            IconButton(onClick = { model.setLectura(null) }) {
                Icon(Icons.Default.Close, contentDescription = "Cerrar")
            }
        }

        fachada.telefonos.forEach { leido ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Dato(formatoTelefono(leido.numero), color = Nx.fg)
                    // This note shows only when the number was completed with the area code, and
                    // it names the lada that was passed in.
                    if (leido.conLada) {
                        Text(
                            text = "Tenía 7 dígitos: le puse la lada $lada",
                            color = Nx.warn,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // El teléfono ya está en la ficha si sus dígitos terminan con el número leído.
                val enFicha = formulario.telefono.filter { it.isDigit() }.endsWith(leido.numero)
                // Extra leading digits still match: a form entry of "+52 55 1234 5678" gives
                // "525512345678", which ends with "5512345678". When it matches, the "Usar" button
                // is replaced by a label.
                if (enFicha) {
                    Text(
                        "En la ficha",
                        color = Nx.ok,
                        style = MaterialTheme.typography.labelMedium
                    )
                } else {
                    TextButton(onClick = { onEscogerTelefono(leido) }) {
                        Text("Usar")
                    }
                }
                // "Quitar" shows whether or not the number is already in the form.
                IconButton(onClick = { onQuitarTelefono(leido) }) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Quitar",
                        tint = Nx.muted
                    )
                }
            }
        }

        // Nombres leídos, para elegir uno.
        if (fachada.nombres.isNotEmpty()) {
            Text(
                "¿Se llama así?",
                color = Nx.muted,
                style = MaterialTheme.typography.labelMedium
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                fachada.nombres.forEach { nombre ->
                    FilterChip(
                        selected = formulario.nombre.trim() == nombre,
                        onClick = { onElegirNombre(nombre) },
                        label = { Text(nombre, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    )
                }
            }
        }

        // Giro sugerido, si se reconoció uno.
        val tipo = fachada.tipo
        // Copied to a local val so the null check smart-casts it and the onClick lambda captures a
        // non-null type.
        if (tipo != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Parece",
                    color = Nx.muted,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(end = 8.dp)
                )
                FilterChip(
                    selected = TipoNegocio.en(formulario.giro) == tipo,
                    onClick = { onElegirTipo(tipo) },
                    label = { Text(tipo.nombre) },
                    leadingIcon = {
                        Icon(
                            getIcono(tipo),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = colorDeNegocio(tipo.productoId)
                        )
                    }
                )
            }
        }
    }
}
