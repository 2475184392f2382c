package mx.melrilor.campo.ui.rutas

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import mx.melrilor.campo.CampoApp
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Repositorio
import mx.melrilor.campo.datos.Visita
import mx.melrilor.campo.datos.ubicacionPrecisa
import mx.melrilor.campo.datos.ubicacionRapida
import mx.melrilor.campo.rutas.Punto
import mx.melrilor.campo.rutas.ordenarPorCercania

/** Acciones sobre UNA ruta. */
class RutaViewModel(private val app: CampoApp, private val rutaId: String) : ViewModel() {
    private val repo: Repositorio = app.repositorio

    /** Cierra una parada con estado + resultado, producto y estado del negocio
     *  opcionales. [alHub] se pasa tal cual al repositorio. Captura la
     *  ubicación precisa antes de registrar. */
    fun registrar(
        v: Visita, estado: String, resultado: String,
        productoId: String?, negocioEstado: String?, alHub: Boolean,
    ) {
        viewModelScope.launch {
            // The visit is registered only after this location call returns, so registration waits
            // for it.
            val ubi = ubicacionPrecisa(app, 8000L, 15f)
            repo.registrarVisita(
                v.negocioId,
                v.id,
                estado,
                resultado,
                productoId,
                negocioEstado,
                alHub,
                ubi,
            )
        }
    }

    /** "Optimiza la ruta": ordena SOLO las paradas pendientes por cercanía y
     *  deja las ya visitadas al principio con su orden actual. */
    fun ordenarPendientes(paradas: List<Pair<Visita, Negocio>>) {
        viewModelScope.launch {
            val pos = ubicacionRapida(app)?.let { Punto(it.latitude, it.longitude) }
            val pendientes = paradas.filter { it.first.pendiente }
            val otras = paradas.filter { !it.first.pendiente }
            // Visited stops go first in the order they came, because filter keeps list order. Only
            // the pending stops are reordered. Each stop lands in exactly one group, so the id
            // list keeps every stop once.
            val ordenado = otras + ordenarPorCercania(pendientes, pos) { it.second.punto }
            repo.ordenarRuta(rutaId, ordenado.map { it.first.id })
        }
    }

    /** Saca una parada de la ruta. */
    fun quitar(visitaId: String) {
        viewModelScope.launch { repo.quitarParada(rutaId, visitaId) }
    }

    /** Renombra la ruta / cambia su fecha. */
    fun renombrar(nombre: String, fecha: String) {
        viewModelScope.launch { repo.renombrarRuta(rutaId, nombre, fecha) }
    }

    /** Borra la ruta. Avisa cuando termina. */
    fun borrar(alTerminar: () -> Unit) {
        viewModelScope.launch {
            repo.borrarRuta(rutaId)
            // This runs only after borrarRuta returns. If that call throws or the scope is
            // cancelled, the callback never runs.
            alTerminar()
        }
    }
}
