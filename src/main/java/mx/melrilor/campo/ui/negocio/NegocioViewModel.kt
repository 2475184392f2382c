package mx.melrilor.campo.ui.negocio

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mx.melrilor.campo.CampoApp
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.Fotos
import mx.melrilor.campo.datos.LecturaFachada
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Repositorio
import mx.melrilor.campo.datos.TERRITORIOS_BASE
import mx.melrilor.campo.datos.Territorio
import mx.melrilor.campo.datos.formatoTelefono
import mx.melrilor.campo.datos.leerFachada
import mx.melrilor.campo.datos.ubicacionPrecisa
import mx.melrilor.campo.ui.telefonoWhatsApp
import org.maplibre.android.geometry.LatLng

/**
 * Ficha de UN negocio: captura, ubicación, fotos, lectura de la fachada y visitas.
 */
class NegocioViewModel(
    private val app: CampoApp,
    idInicial: String?,
    punto: LatLng?,
    nombre: String,
    private val lugarId: String? = null,
    /** Lada con la que se leen los teléfonos de la fachada. */
    private val lada: String = "443",
    /** Territorio con el que se captura. */
    private val territorio: Territorio = TERRITORIOS_BASE.first(),
) : ViewModel() {

    private var gps: Job? = null

    private val repo: Repositorio = app.repositorio

    /**
     * The id is fixed at construction, so photos and visitas share it before the negocio is
     * stored.
     */
    val id: String = idInicial ?: repo.nuevoIdDeNegocio()
    val form = Formulario()

    /** Qué captura guardó la ÚLTIMA vez: es la firma para decidir si hay cambios por guardar. */
    private var huellaGuardada by mutableStateOf<List<Any?>>(emptyList())
    var buscandoGps by mutableStateOf(false)
        private set

    /** Fotos que se están preparando ahora mismo. */
    var procesandoFotos by mutableIntStateOf(0)
        private set

    /** Fotos tomadas antes de que el negocio exista: se guardan junto con él. */
    val fotosEnEspera = mutableStateListOf<Pair<ByteArray, String>>()

    var lectura by mutableStateOf<LecturaFachada?>(null)
    var leyendo by mutableStateOf(false)
        private set

    var error by mutableStateOf<String?>(null)

    val cambiado: Boolean get() = form.huella() != huellaGuardada

    init {
        val guardado = guardado()
        if (guardado != null) {
            form.llenar(guardado)
        } else {
            form.nombre = nombre
            if (punto != null) { form.lat = punto.latitude; form.lng = punto.longitude }
        }
        // A new negocio compares against an empty list, so its capture counts as changed until it
        // is first saved.
        huellaGuardada = if (guardado != null) form.huella() else emptyList()
        // Sin negocio guardado ni punto del mapa, la ubicación se busca con el GPS.
        if (guardado == null && punto == null) fijarConGps()
    }

    /**
     * Reads the store on every call, so it reflects saves made since construction.
     */
    private fun guardado(): Negocio? =
        app.almacen.datos.value.negocios.firstOrNull { it.id == id }

    /** Busca el punto MÁS preciso posible mientras el agente llena el resto. */
    fun fijarConGps() {
        // Only one search runs at a time, so two searches never write the form together.
        gps?.cancel()
        gps = viewModelScope.launch {
            buscandoGps = true
            try {
                val fix = ubicacionPrecisa(app, 30_000L, 5f) { parcial ->
                    form.lat = parcial.lat
                    form.lng = parcial.lng
                    form.precision = parcial.precision
                }
                // Partial coordinates are kept even without a final fix. The error shows only when
                // no point was ever set.
                if (fix == null && form.lat == null) {
                    error = "No se pudo leer el GPS. Revisa que la ubicación esté activada, " +
                        "o deja presionado el mapa donde está el negocio."
                }
            } finally {
                // A search that was replaced leaves the indicator to the one that replaced it.
                if (gps?.isActive != true || gps == coroutineContext.job) buscandoGps = false
            }
        }
    }

    fun dejarDeBuscar() { gps?.cancel() }

    /** El GPS no fue: el agente acomoda el pin donde el negocio sí está. */
    fun moverPin(p: LatLng) {
        // The search is stopped first so later partial fixes cannot move the pin the agent placed.
        gps?.cancel()
        form.lat = p.latitude
        form.lng = p.longitude
        form.precision = null
    }

    /** Por qué no se puede guardar todavía (null = lleno). */
    private fun problema(): String? {
        if (form.nombre.isBlank()) return "Escribe el nombre del negocio"
        if (form.lat == null || form.lng == null)
            return "Falta la ubicación: espera al GPS o acomoda el punto en el mapa"
        if (form.telefono.isNotBlank() && telefonoWhatsApp(form.telefono) == null)
            return "El teléfono debe tener 10 dígitos"
        return null
    }

    suspend fun guardarAhora(): Boolean {
        problema()?.let { error = it; return false }
        // El GPS termina aquí.
        gps?.cancel()
        val guardado = form.aplicar(guardado(), id, lugarId, territorio)
        repo.guardarNegocio(guardado)
        // Las fotos tomadas antes de que el negocio existiera, ya con negocio, al directorio.
        fotosEnEspera.toList().forEach { (bytes, tipo) ->
            repo.agregarFoto(id, bytes, tipo)
        }
        // Cleared only after every pending photo was handed to the repository.
        fotosEnEspera.clear()
        huellaGuardada = form.huella()
        return true
    }

    fun guardar(alTerminar: () -> Unit = {}) {
        viewModelScope.launch { if (guardarAhora()) alTerminar() }
    }

    /** Toma una foto del frente: se guarda al directorio y, si se puede, se lee sola. */
    fun agregarFoto(uri: Uri, tipo: String) {
        viewModelScope.launch {
            procesandoFotos++
            try {
                val bytes = Fotos.preparar(app, uri)
                // Decided when the photo is ready. Photos left waiting are stored by guardarAhora.
                if (guardado() == null) {
                    // Negocio sin guardar: la foto queda en espera hasta que se guarde.
                    fotosEnEspera.add(bytes to tipo)
                } else {
                    repo.agregarFoto(id, bytes, tipo)
                }
                // leer launches its own coroutine and catches its own failures, so the catch below
                // only covers preparing and storing the photo.
                leer(bytes)
            } catch (e: Exception) {
                error = "No se pudo leer la foto: ${e.message}"
            } finally {
                // The temporary file is discarded and the counter decremented even when preparing
                // fails, so procesandoFotos returns to zero.
                Fotos.descartarTemporal(app, uri)
                procesandoFotos--
            }
        }
    }

    /** Releer una foto ya tomada. */
    fun leerFoto(foto: Foto) {
        val archivo = foto.archivo?.let(::File)?.takeIf { it.exists() }
        if (archivo == null) {
            error = "Esa foto no está en el teléfono; toma una nueva para leerla"
            return
        }
        viewModelScope.launch {
            val bytes = withContext(Dispatchers.IO) { archivo.readBytes() }
            leer(bytes)
        }
    }

    /** Lee la fachada; solo llena teléfono y giro si el agente aún no los escribió. */
    private fun leer(jpeg: ByteArray) {
        viewModelScope.launch {
            leyendo = true
            try {
                val l = leerFachada(jpeg, lada)
                lectura = l
                if (form.telefono.isBlank()) {
                    // Only a number read without lada is used, and only into a blank field, so
                    // typed values are never overwritten.
                    l.telefonos.firstOrNull { !it.conLada }?.let {
                        form.telefono = formatoTelefono(it.numero)
                    }
                }
                if (form.giro.isBlank()) {
                    l.tipo?.let { form.giro = it.nombre }
                }
            } catch (e: Exception) {
                // A failed reading leaves an empty result instead of the previous one.
                lectura = LecturaFachada(emptyList(), emptyList(), null)
            }
            finally { leyendo = false }
        }
    }

    fun borrarFoto(fotoId: String) {
        viewModelScope.launch { repo.borrarFoto(id, fotoId) }
    }

    fun registrarVisita(
        visitaId: String?, estado: String, resultado: String,
        productoId: String?, negocioEstado: String?, alHub: Boolean, alTerminar: () -> Unit,
    ) {
        viewModelScope.launch {
            // Nunca se pierde lo tecleado: se guarda antes de decir que la visita quedó.
            if (cambiado || guardado() == null) { if (!guardarAhora()) return@launch }
            // A shorter wait and looser target than fijarConGps. The result may be null and is
            // passed as is.
            val gps = ubicacionPrecisa(app, 8_000L, 15f)
            repo.registrarVisita(
                id, visitaId, estado, resultado, productoId, negocioEstado, alHub, gps,
            )
            // La ficha muestra lo que quedó: estado y productos.
            guardado()?.let { n ->
                form.estado = n.estado
                form.productos = n.productos
                huellaGuardada = form.huella()
            }
            alTerminar()
        }
    }

    /** Mandarlo al Hub sin registrar visita. Guarda antes. */
    fun mandarAlHub(productoId: String, alTerminar: () -> Unit) {
        viewModelScope.launch {
            if (cambiado || guardado() == null) { if (!guardarAhora()) return@launch }
            // The phone is checked after saving because problema accepts a blank phone, but the
            // Hub needs a valid one.
            if (telefonoWhatsApp(form.telefono) == null) {
                error = "Anota el teléfono del negocio (10 dígitos) para mandarlo al Hub"
                return@launch
            }
            repo.mandarAlHub(id, productoId)
            guardado()?.let { n ->
                form.estado = n.estado
                form.productos = n.productos
                huellaGuardada = form.huella()
            }
            alTerminar()
        }
    }

    fun borrar(alTerminar: () -> Unit) {
        viewModelScope.launch {
            repo.borrarNegocio(id)
            alTerminar()
        }
    }
}
