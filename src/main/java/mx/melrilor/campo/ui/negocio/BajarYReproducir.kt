package mx.melrilor.campo.ui.negocio

import android.content.Context

import java.io.File

import mx.melrilor.campo.app
import mx.melrilor.campo.datos.ErrorApi
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.Medios
import mx.melrilor.campo.ui.CampoViewModel

private suspend fun bajarYReproducir(foto: Foto, context: Context, campo: CampoViewModel) {
    // A recorded path whose file no longer exists falls through to a fresh download.
    val local = foto.archivo?.let(::File)?.takeIf { it.exists() }
    if (local != null) { Medios.reproducir(context, local, foto.tipo); return }
    try {
        campo.avisar("Bajando…")
        val bytes = context.app.api.bajarArchivo(foto.id)
        val descargado = Medios.guardarBajado(context, foto.id, foto.tipo, bytes)
        Medios.reproducir(context, descargado, foto.tipo)
    } catch (e: ErrorApi) {
        campo.avisar("No se pudo bajar: ${e.message}")
    }
}
