package mx.melrilor.campo.ui.negocio

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.CreationExtras
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.Fotos
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.getApp
import mx.melrilor.campo.ui.CampoViewModel
import org.maplibre.android.geometry.LatLng

/**
 * ladaActual and territorioActivo are read once, when the view model is built. Later changes in
 * CampoViewModel do not reach an open NegocioViewModel.
 */
private fun crearNegocioViewModel(
    context: Context,
    id: String?,
    ubicación: LatLng?,
    casaNumero: String?,
    manzana: String?,
    model: CampoViewModel,
    extras: CreationExtras,
): NegocioViewModel =
    NegocioViewModel(
        getApp(context),
        id,
        ubicación,
        casaNumero,
        manzana,
        model.ladaActual,
        model.territorioActivo,
    )

private fun valorTexto(estado: MutableState<String>): String = estado.value
private fun valorUri(estado: MutableState<Uri?>): Uri? = estado.value

// Resultado de la cámara: si la foto no se tomó, se descarta el archivo temporal.
private fun alTomarFoto(
    model: NegocioViewModel,
    context: Context,
    estadoUri: MutableState<Uri?>,
    estadoTexto: MutableState<String>,
    exito: Boolean,
) {
    // The caption is read when the camera returns, so text typed while the camera was open goes
    // with the photo. A success with a null uri adds and discards nothing.
    val uri = valorUri(estadoUri)
    if (exito && uri != null) {
        model.agregarFoto(uri, valorTexto(estadoTexto))
    } else if (uri != null) {
        Fotos.descartarTemporal(context, uri)
    }
}

private fun alElegirFoto(
    model: NegocioViewModel,
    estadoTexto: MutableState<String>,
    uri: Uri?,
) {
    // A null uri adds nothing. Picked photos are never passed to descartarTemporal; only camera
    // captures are.
    if (uri != null) model.agregarFoto(uri, valorTexto(estadoTexto))
}

private fun leerMostrarEliminar(estado: MutableState<Boolean>): Boolean = estado.value
private fun escribirMostrarEliminar(
    estado: MutableState<Boolean>,
    valor: Boolean,
) {
    estado.value = valor
}

private fun leerSegundaBandera(estado: MutableState<Boolean>): Boolean = estado.value
private fun escribirSegundaBandera(
    estado: MutableState<Boolean>,
    valor: Boolean,
) {
    estado.value = valor
}

private fun leerTerceraBandera(estado: MutableState<Boolean>): Boolean = estado.value
private fun escribirTerceraBandera(
    estado: MutableState<Boolean>,
    valor: Boolean,
) {
    estado.value = valor
}

private fun leerCuartaBandera(estado: MutableState<Boolean>): Boolean = estado.value
private fun escribirCuartaBandera(
    estado: MutableState<Boolean>,
    valor: Boolean,
) {
    estado.value = valor
}

private fun leerQuintaBandera(estado: MutableState<Boolean>): Boolean = estado.value
private fun escribirQuintaBandera(
    estado: MutableState<Boolean>,
    valor: Boolean,
) {
    estado.value = valor
}

private fun leerMostrarAlerta(estado: MutableState<Boolean>): Boolean = estado.value
private fun escribirMostrarAlerta(
    estado: MutableState<Boolean>,
    valor: Boolean,
) {
    estado.value = valor
}

private fun leerSeptimaBandera(estado: MutableState<Boolean>): Boolean = estado.value
private fun escribirSeptimaBandera(
    estado: MutableState<Boolean>,
    valor: Boolean,
) {
    estado.value = valor
}

private fun leerFoto(estado: MutableState<Foto?>): Foto? = estado.value
/**
 * alSalir runs at once only when nothing changed and no photo waits. Otherwise the caller must act
 * on estadoSalida.
 */
internal fun salir(
    model: NegocioViewModel,
    alSalir: () -> Unit,
    estadoSalida: MutableState<Boolean>,
) {
    // Salir sin cambios no pide confirmación (nada que perder).
    if (!model.cambiado && model.fotosEnEspera.isEmpty()) {
        alSalir()
    } else {
        // Photos still waiting count as unsaved work even when cambiado is false, so they alone
        // raise the exit alert.
        escribirMostrarAlerta(estadoSalida, true)
    }
}

@Composable
private fun filaDeBotones(
    negocio: Negocio?,
    model: NegocioViewModel,
    state: MutableState<Boolean>,
) {
    // Both buttons use weight 1f, so they split the row equally. When Eliminar is absent, Guardar
    // fills the whole width.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                // Deja libre el área de la barra de navegación del sistema.
                .navigationBarsPadding()
                .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (negocio != null) {
            // Only an existing negocio offers Eliminar. The click only sets the flag and deletes
            // nothing itself.
            OutlinedButton(
                onClick = { escribirMostrarEliminar(state, true) },
                modifier = Modifier.weight(1f).height(48.dp),
            ) { Icon(Icons.Filled.Delete, contentDescription = null); Text("Eliminar") }
        }
        // Guardar se activa con un negocio nuevo o al haber cambios.
        Button(
            onClick = { model.guardar() },
            modifier = Modifier.weight(1f).height(48.dp),
            enabled = negocio == null || model.cambiado,
        ) { Text(if (negocio == null) "Guardar negocio" else "Guardar cambios") }
    }
}
