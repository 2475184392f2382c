package mx.melrilor.campo.ui.mapa

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.FileOutputStream

/** Mapa base offline empacado en assets como PMTiles, con capa satelital pública de Esri. */
object MapaBase {
    private const val SATELITE_ESRI_PUBLICO =
        "https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}"
    private const val CREDITO_ESRI_PUBLICO = "Esri, Maxar, Earthstar Geographics"

    /**
     * Copia el archivo nombrado desde assets al almacenamiento interno y devuelve
     * su ruta. Lo copia una sola vez; si vuelve a llamarse, reutiliza la copia.
     * Devuelve null si el archivo que el llamador pidió no está empacado en
     * assets.
     */
    fun archivo(context: Context, nombre: String): File? {
        // Opening and closing the asset only checks that it is packaged; any failure counts as
        // absent, so the method returns null instead of throwing.
        val activo = runCatching {
            context.assets.open("mapa/$nombre.pmtiles").close()
        }.isSuccess
        if (!activo) return null

        // Así, reinstalar una versión con otro mapa o con el mismo nombre renueva la copia.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        val destino = File(context.filesDir, "mapa/$nombre-$version.pmtiles")
        if (!destino.exists()) {
            destino.parentFile!!.mkdirs()
            // Deletes this map's copies from earlier installs ("<nombre>-<version>.pmtiles") before
            // writing the new one; other maps whose names start with "<nombre>-" stay.
            val copia = Regex("${Regex.escape(nombre)}-\\d+\\.pmtiles")
            destino.parentFile!!.listFiles { candidato -> candidato.name.matches(copia) }
                ?.forEach { viejo -> viejo.delete() }
            // Copying into a temporary file and renaming means destino exists only after a
            // finished copy, so an interrupted copy is redone on the next call.
            val temporal = File(destino.parentFile, "$nombre.tmp")
            context.assets.open("mapa/$nombre.pmtiles").use { origen ->
                FileOutputStream(temporal).use { salida -> origen.copyTo(salida) }
            }
            temporal.renameTo(destino)
        }
        return destino
    }

    private fun hayInternet(context: Context): Boolean = runCatching {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val capacidades = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        capacidades.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(false)

    /**
     * Estilo MapLibre del mapa indicado, con su relieve propio o el relieve general
     * y, si falta el mapa pedido, el de "palenque".
     */
    fun estilo(context: Context, archivoMapa: String = "palenque"): String {
        // For example, "valle.pmtiles" becomes "valle", and a blank name uses "palenque".
        val base = archivoMapa.removeSuffix(".pmtiles").ifBlank { "palenque" }
        // Falls back to the packaged "palenque" map and general relief; the !! throws if these are
        // not packaged.
        val offline = archivo(context, base) ?: archivo(context, "palenque")!!
        val relieve = archivo(context, "relieve-$base") ?: archivo(context, "relieve")!!
        val satelite = SATELITE_ESRI_PUBLICO.ifBlank { SATELITE_ESRI_PUBLICO }
        val creditoSatelite = CREDITO_ESRI_PUBLICO.ifBlank { CREDITO_ESRI_PUBLICO }
        return estiloMapa(offline, relieve, satelite, creditoSatelite, hayInternet(context))
    }
}
