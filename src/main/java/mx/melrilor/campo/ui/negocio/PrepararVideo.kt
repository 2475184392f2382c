package mx.melrilor.campo.ui.negocio

import android.content.Context

import androidx.compose.runtime.MutableState

import java.io.File

import mx.melrilor.campo.datos.Medios
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.ui.CampoViewModel

/** Comprime el video grabado y lo agrega a los medios del negocio. */
private suspend fun prepararVideo(
    crudo: File,
    context: Context,
    campo: CampoViewModel,
    negocio: Negocio,
    comprimiendo: MutableState<Boolean>,
) {
    // Output sits beside the raw file, e.g. clip.mp4 becomes listo_clip.mp4.
    val salida = File(crudo.parentFile, "listo_${crudo.name}")
    val ok = Medios.comprimirVideo(context, crudo, salida)
    // The raw recording is deleted whether or not compression succeeded.
    crudo.delete()
    if (ok) campo.repo.agregarMedio(negocio.id, salida, "video")
    else {
        // Removes any partial output left by a failed compression.
        salida.delete()
        campo.avisar("No se pudo preparar el video; intenta grabarlo otra vez")
    }
    comprimiendo.value = false
}
