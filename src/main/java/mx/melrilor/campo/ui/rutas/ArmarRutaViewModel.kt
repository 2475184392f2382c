/*
 * Holds a route being assembled from a list of businesses as Compose state, so the screen redraws
 * on each change. At creation it fetches a quick location and orders the stops by proximity from
 * it. The user can then move stops, rename the route, change its date and save it.
 */
package mx.melrilor.campo.ui.rutas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.launch
import mx.melrilor.campo.CampoApp
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.ubicacionRapida
import mx.melrilor.campo.rutas.Punto
import mx.melrilor.campo.rutas.ordenarPorCercania
import mx.melrilor.campo.ui.hoy
import org.maplibre.android.geometry.LatLng

/**
 * Estado de armar una ruta: paradas, fecha, nombre y punto de inicio.
 */
class ArmarRutaViewModel(
    private val app: CampoApp,
    negocios: List<Negocio>,
) : ViewModel() {
    /** Evita que [guardar] cree la ruta dos veces. */
    var guardando by mutableStateOf(false)
        private set

    var fecha by mutableStateOf(hoy())
        private set
    /**
     * Once true, date changes stop replacing the name, so a name the user typed is kept.
     */
    private var nombreEditado = false
    var nombre: String by mutableStateOf(nombrePara(hoy()))

    val paradas = mutableStateListOf<Negocio>().apply { addAll(negocios) }

    /** Desde dónde se ordena; null si no hay ubicación. */
    var inicio: LatLng? by mutableStateOf(null)

    init {
        viewModelScope.launch {
            // Sorting waits for the location; if it comes back null, ordenar still runs without a
            // starting point.
            inicio = ubicacionRapida(app)
            ordenar()
        }
    }

    fun ordenar() {
        val ordenadas = ordenarPorCercania(
            paradas.toList(),
            inicio?.let { Punto(it.latitude, it.longitude) },
        ) { it.punto }
        // Clearing and refilling in place keeps the same state list that the screen observes.
        paradas.clear(); paradas.addAll(ordenadas)
    }

    fun mover(desde: Int, delta: Int) {
        val hasta = desde + delta
        // A move past either end is ignored; e.g. desde 0 with delta -1 gives hasta -1, so nothing
        // changes.
        if (hasta !in paradas.indices) return
        paradas.add(hasta, paradas.removeAt(desde))
    }

    fun cambiarNombre(n: String) {
        nombre = n
        nombreEditado = true
    }

    fun cambiarFecha(f: LocalDate) {
        fecha = f
        if (!nombreEditado) nombre = nombrePara(f) // el nombre seguía la fecha vieja
    }

    fun guardar(alGuardar: (String) -> Unit) {
        // A route with no stops is not saved, and a second call while guardando is true does
        // nothing.
        if (guardando || paradas.isEmpty()) return
        guardando = true
        viewModelScope.launch {
            val id = app.repositorio.crearRuta(
                nombre.trim().ifEmpty { nombrePara(fecha) },
                fecha.toString(),
                paradas.map { it.id },
            )
            // Runs only after crearRuta returns, with the id it produced.
            alGuardar(id)
        }
    }
}
