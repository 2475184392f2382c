package mx.melrilor.campo.ui.negocio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.ui.tema.Nx

// Shows the photo-reading progress or, once done, what was read from it.
@Composable
private fun LoQueSeLeyo(
    model: NegocioViewModel,
    ladaActual: String,
    usarTelefono: (String) -> Unit,
    usarNombre: (String) -> Unit,
    usarTipo: (TipoNegocio) -> Unit,
    whatsapp: (String) -> Unit,
) {
    // The form is read once here, and the brand-note check below compares against this snapshot.
    val form = model.form
    if (model.leyendo) {
        Row(
            Modifier.padding(top = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Nx.cyan,
                strokeWidth = 2.dp,
            )
            Text(
                "Leyendo la foto…",
                modifier = Modifier.padding(start = 8.dp),
                color = Nx.soft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Return so the spinner replaces the result entirely while a read is running; nothing from
        // a previous lectura is drawn beside it.
        return
    }
    // With no read running and no lectura yet, nothing is drawn at all.
    val lectura = model.lectura ?: return
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        shape = RoundedCornerShape(14.dp),
        color = Nx.panel,
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                "📞 ¿Asesoras a ejecutivos? Llama a tu asesor.",
                color = Nx.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            // One button per read number, and tapping it hands f.numero to usarTelefono. An empty
            // list leaves only the heading.
            lectura.faciales.forEach { f ->
                Button(
                    onClick = { usarTelefono(f.numero) },
                    colors = ButtonDefaults.buttonColors(containerColor = Nx.panel2),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                ) {
                    Column(Modifier.fillMaxWidth()) {
                        Text(
                            f.etiqueta,
                            fontWeight = FontWeight.Bold,
                            color = Nx.ink,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(f.numero, color = Nx.cyan)
                        // The cargos line is left out when empty, so a bare number takes no extra
                        // row.
                        if (f.cargos.isNotEmpty()) {
                            Text(
                                f.cargos.joinToString(", "),
                                color = Nx.soft,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
            // The brand note shows only when a brand name was read and no read number equals the
            // digits of telefono followed by lada, e.g. telefono "1234-5678" and lada "55" give
            // "1234567855".
            if (lectura.nombreMarca != null && lectura.faciales.none { f ->
                    f.numero ==
                        (form.telefono + form.lada).filter { c -> c.isDigit() }
                }
            ) {
                Text(
                    "Se anotó como referencia «${lectura.nombreMarca}».",
                    color = Ok,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Text(
                "🛒 Vende a gran escala — solo catálogo.",
                color = Nx.ink,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 14.dp),
            )
            // One button per read link, and tapping it passes w.enlace to usarTelefono.
            lectura.webs.forEach { w ->
                Button(
                    onClick = { usarTelefono(w.enlace) },
                    colors = ButtonDefaults.buttonColors(containerColor = Nx.panel2),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                ) {
                    Column(Modifier.fillMaxWidth()) {
                        Text(
                            w.etiqueta,
                            fontWeight = FontWeight.Bold,
                            color = Nx.ink,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(w.enlace, color = Nx.cyan, fontSize = 11.sp)
                    }
                }
            }
            if (lectura.ciudades.isNotEmpty()) {
                // Only the first 12 cities are listed, and nothing marks that more were cut.
                Text(
                    "Ciudades: " + lectura.ciudades.take(12).joinToString(", "),
                    color = Nx.soft,
                    fontSize = 11.sp,
                )
            }

            // When esPuenteAlPigeon is set, the note takes the place of LecturaAcciones, so that
            // reading gets no action row.
            if (lectura.esPuenteAlPigeon) {
                Text(
                    "Su dirección es una referencia; no se sembró en el mapa.",
                    color = Nx.soft,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
            } else {
                LecturaAcciones(lectura, model, form, usarTelefono, whatsapp, ladaActual, usarNombre, usarTipo)
            }
        }
    }
}
