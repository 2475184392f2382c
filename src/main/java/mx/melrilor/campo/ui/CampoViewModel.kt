package mx.melrilor.campo.ui

import android.content.Context
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import mx.melrilor.campo.CampoApp
import mx.melrilor.campo.datos.Alarmas
import mx.melrilor.campo.datos.ApunteParaIa
import mx.melrilor.campo.datos.Config
import mx.melrilor.campo.datos.Discurso
import mx.melrilor.campo.datos.ErrorApi
import mx.melrilor.campo.datos.FichaGuardada
import mx.melrilor.campo.datos.FichaTecnica
import mx.melrilor.campo.datos.MandarAlHub
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.NegocioParaIa
import mx.melrilor.campo.datos.PedidoDiscurso
import mx.melrilor.campo.datos.PedidoFicha
import mx.melrilor.campo.datos.Producto
import mx.melrilor.campo.datos.Recordatorio
import mx.melrilor.campo.datos.Rectangulo
import mx.melrilor.campo.datos.Repositorio
import mx.melrilor.campo.datos.Respuestas
import mx.melrilor.campo.datos.TERRITORIOS_BASE
import mx.melrilor.campo.datos.Territorio
import mx.melrilor.campo.datos.TipoNegocio
import mx.melrilor.campo.datos.Visita
import mx.melrilor.campo.datos.VisitaParaIa
import mx.melrilor.campo.datos.tipo
import mx.melrilor.campo.ui.tema.Nx

/**
 * Estado de la app: pinta primero lo local y sincroniza cuando hay red.
 */
class CampoViewModel(private val app: CampoApp) : ViewModel() {

    val repo: Repositorio = app.repositorio

    /** Lo local, desde la primera pintura. */
    var datos by mutableStateOf(app.almacen.datos.value)
        private set

    var enLinea by mutableStateOf(app.sincronizador.enLinea.value)
        private set

    var sincronizando by mutableStateOf(false)
        private set

    /** Importar del DENUE en curso (necesita red). */
    var importando by mutableStateOf(false)
        private set

    /** Sin sesión: la app funciona, pero traer del DENUE necesita cuenta. */
    val sinCuenta: Boolean = app.sesion.token.value == null

    /** Productos que vas a llevar este recorrido. */
    val carrito = mutableStateListOf<String>()

    var territorioActivoId by mutableStateOf<String?>(app.sesion.territorioId)
        private set

    var filtroTerritorioDashboard by mutableStateOf<String?>(app.sesion.territorioId)
        private set

    var apiUrlActual by mutableStateOf(app.sesion.apiUrl.value)
        private set

    /** Avisos efímeros para la pantalla (sin bloquear por falta de red). */
    val avisos = Channel<String>(Channel.BUFFERED)

    /**
     * Each collector mirrors an app-level flow into Compose state for as long as the ViewModel
     * lives, and the final pedir() starts a sync as soon as the screen opens.
     */
    init {
        // datos already starts from the store's current value, so the first frame shows local data
        // without waiting for this collector.
        viewModelScope.launch { app.almacen.datos.collect { datos = it } }
        viewModelScope.launch { app.sincronizador.enLinea.collect { enLinea = it } }
        viewModelScope.launch { app.sincronizador.ocupado.collect { sincronizando = it } }
        viewModelScope.launch {
            // Sync failures reach the screen only through avisos, with this prefix added.
            app.sincronizador.avisos.collect { avisos.send("No se pudo subir · $it") }
        }
        viewModelScope.launch { app.sesion.apiUrl.collect { apiUrlActual = it } }
        app.sincronizador.pedir()
    }

    val config: Config get() = datos.config ?: CONFIG_DE_FABRICA
    val negocios get() = datos.negocios
    val pendientes get() = datos.cola.size

    val territoriosDisponibles: List<Territorio>
        get() = config.territorios.ifEmpty { TERRITORIOS_BASE }

    /**
     * The saved id wins, then the territory marked esPrincipal, then the first one. first()
     * depends on TERRITORIOS_BASE not being empty.
     */
    val territorioActivo: Territorio
        get() = territoriosDisponibles.firstOrNull { it.id == territorioActivoId }
            ?: territoriosDisponibles.firstOrNull { it.esPrincipal }
            ?: territoriosDisponibles.first()

    /** Lada efectiva del territorio activo. */
    val ladaActual: String
        get() = territorioActivo.lada?.takeIf { it.isNotBlank() }
            ?: config.lada?.takeIf { it.isNotBlank() } ?: "443"

    /**
     * Choosing a territory also moves the dashboard filter to it and saves the choice in the
     * session.
     */
    fun seleccionarTerritorio(id: String) {
        territorioActivoId = id
        filtroTerritorioDashboard = id
        app.sesion.guardarTerritorio(id)
    }

    /** `null` quita el filtro sin cambiar el territorio activo. */
    fun seleccionarFiltroDashboard(territorioId: String?) {
        filtroTerritorioDashboard = territorioId
        if (territorioId != null) {
            territorioActivoId = territorioId
            app.sesion.guardarTerritorio(territorioId)
        }
    }

    /** Negocios del territorio; los que no tienen territorio cuentan por su ciudad. */
    fun negociosDeTerritorio(territorioId: String?): List<Negocio> {
        // A null territory means no filter, so every business is returned.
        if (territorioId == null) return negocios
        val territorio = territoriosDisponibles.firstOrNull { it.id == territorioId }
        return negocios.filter { n ->
            n.territorioId == territorioId ||
                (n.territorioId == null && territorio != null &&
                    n.ciudad?.equals(territorio.municipio, ignoreCase = true) == true)
        }
    }

    /** Recordatorios pendientes ordenados por cuándo (vencidos primero). */
    fun recordatoriosPendientes(territorioId: String? = null): List<Recordatorio> {
        // With no territory, ids stays null and every reminder that isn't done is kept. Sorting by
        // cuando puts the earliest, already overdue ones first.
        val ids = territorioId?.let { id -> negociosDeTerritorio(id).mapTo(HashSet()) { it.id } }
        return datos.recordatorios
            .filter { !it.hecho && (ids == null || it.negocioId in ids) }
            .sortedBy { it.cuando }
    }

    fun cambiarServidor(url: String) {
        app.sesion.cambiarApiUrl(url)
        // This reads the value back from the session, so it shows what was stored rather than the
        // raw input.
        avisar("Servidor actualizado: ${app.sesion.apiUrl.value}")
        app.sincronizador.pedir()
    }

    fun restablecerServidor() {
        app.sesion.restablecerApiUrl()
        avisar("Servidor restablecido: ${app.sesion.apiUrl.value}")
        app.sincronizador.pedir()
    }

    /** Ficha del negocio (null = nunca se pidió). */
    fun fichaDe(negocioId: String): FichaGuardada? = datos.fichas[negocioId]

    /** Ya está mandado (o la cola lo lleva). */
    fun vaAlHub(negocioId: String) = datos.cola.any {
        // This is true as soon as a MandarAlHub for this business is queued, before the sync sends
        // it.
        it is MandarAlHub && it.negocioId == negocioId
    }

    fun negocio(id: String): Negocio? = datos.negocios.firstOrNull { it.id == id }
    fun visitasDe(negocioId: String): List<Visita> =
        datos.visitas.filter { it.negocioId == negocioId && it.hechaEn != null }
            .sortedByDescending { it.hechaEn }
    /**
     * Stops without orden go last because they sort as Int.MAX_VALUE.
     */
    fun paradas(rutaId: String): List<Visita> =
        datos.visitas.filter { it.rutaId == rutaId }.sortedBy { it.orden ?: Int.MAX_VALUE }
    fun sincronizar() = app.sincronizador.pedir()

    /** Meter o regresar un producto del carrito. Tocarlo dos veces lo saca. */
    fun alternarCarrito(id: String) {
        if (id in carrito) carrito.remove(id) else carrito.add(id)
    }

    /**
     * trySend never suspends. If the buffer is full, the message is dropped.
     */
    fun avisar(texto: String) { avisos.trySend(texto) }

    /** Mensaje de WhatsApp ya escrito; la app no manda nada sola. */
    fun presentacion(negocio: String, productoId: String?): String {
        val producto = productoPorId(productoId)
        return mensajeDePresentacion(
            negocio,
            producto,
            if (sinCuenta) null else config.usuario.nombre,
            enlaceDe(producto),
        )
    }

    val discursos = mutableStateMapOf<String, Discurso>()

    // Primero el catálogo de la configuración; si no está ahí, el nombre fijo de Nx.
    private fun productoPorId(id: String?): Producto? {
        if (id == null) return null
        return config.productos.firstOrNull { it.id == id }
            ?: Nx.nombres[id]?.let { Producto(id, it) }
    }

    private fun enlaceDe(producto: Producto?): String {
        val sitio = config.sitio.trimEnd('/')
        if (producto == null) return sitio
        return producto.url ?: "$sitio/productos/${producto.id}"
    }

    /** Puntos clave del producto, tomados del catálogo; sin IA ni red. */
    fun interesesDe(productoId: String?): List<String> =
        productoPorId(productoId)?.puntos ?: emptyList()

    /** Pide el discurso a la IA y lo guarda por negocio. */
    suspend fun prepararDiscurso(
        n: Negocio, productoId: String?, respuestas: Respuestas,
    ): Discurso {
        // Without an account, nothing here is left out. Only the presentation texts leave out the
        // seller's name.
        val d = PedidoDiscurso(
            NegocioParaIa(
                n.nombre,
                // OTRO no es una categoría: no se manda.
                n.tipo.takeIf { it != TipoNegocio.OTRO }?.nombre,
                n.giro,
                n.actividad,
                n.personal,
                n.notas,
            ),
            productoId,
            respuestas,
        )
        val discurso = app.api.discurso(d)
        // This replaces any earlier discurso for the same business.
        discursos[n.id] = discurso
        return discurso
    }

    /** Pide la ficha. Necesita internet. Se guarda para después. */
    suspend fun prepararFicha(n: Negocio, productoId: String?): FichaTecnica {
        val tipo = n.tipo.takeIf { it != TipoNegocio.OTRO }?.nombre

        // La portada va en base64 solo si existe y pesa menos de 2 MB.
        val fotoBase64 = withContext(Dispatchers.IO) {
            // The read runs on the IO dispatcher. A missing file, or one of 2,000,000 bytes or
            // more, sends no photo. NO_WRAP keeps line breaks out of the base64.
            val archivo = n.portada?.archivo?.let(::File)
                ?.takeIf { it.exists() && it.length() < 2_000_000 }
                ?: return@withContext null
            archivo.readBytes().let { Base64.encodeToString(it, Base64.NO_WRAP) }
        }

        // The request is capped at 20 notes of up to 1,000 characters each, plus the 10 newest
        // completed visits with results cut to 600 characters.
        val ficha = PedidoFicha(
            NegocioParaIa(
                n.nombre,
                tipo,
                n.giro,
                n.actividad,
                n.personal,
                n.notas,
            ),
            productoId,
            n.apuntes.take(20).map { ApunteParaIa(it.texto.take(1_000), it.fecha) },
            visitasDe(n.id).take(10).map {
                VisitaParaIa(it.hechaEn, EstadoVisita.de(it.estado).nombre, it.resultado?.take(600), it.productoId)
            },
            fotoBase64,
        )
        val hecha = app.api.ficha(ficha)
        // The sheet is stored only after the call succeeds. If the API throws, the error goes to
        // the caller and nothing is saved.
        repo.guardarFicha(n.id, hecha)
        return hecha
    }

    /** Texto de respaldo, sin IA. */
    fun discursoBase(n: Negocio, productoId: String?): Discurso {
        val producto = productoPorId(productoId)
        return discursoSinSenal(
            n.nombre,
            producto,
            if (sinCuenta) null else config.usuario.nombre,
            enlaceDe(producto),
        )
    }

    // ── Recordatorios del captador ────────────────────────────────────────

    /** Todos los recordatorios de un negocio, por fecha. */
    fun recordatoriosDe(negocioId: String): List<Recordatorio> =
        datos.recordatorios.filter { it.negocioId == negocioId }.sortedBy { it.cuando }

    /** Agendar un aviso nuevo. Guarda primero y después registra la alarma. */
    fun ponerRecordatorio(context: Context, negocioId: String, texto: String, cuando: Long) {
        // The id is taken before launching, and blank text becomes "Dar seguimiento".
        val recordatorio = Recordatorio(
            repo.nuevoIdDeRecordatorio(),
            negocioId,
            texto.trim().ifEmpty { "Dar seguimiento" },
            cuando,
        )
        // The alarm is scheduled only after the reminder is saved, so it never points to a
        // reminder that isn't stored.
        viewModelScope.launch {
            repo.guardarRecordatorio(recordatorio)
            Alarmas.programar(context, recordatorio)
        }
    }

    /** Marcarlo hecho y cancelar su alarma. */
    fun terminarRecordatorio(context: Context, r: Recordatorio) {
        // The alarm is cancelled right away, before the asynchronous save.
        Alarmas.cancelar(context, r.id)
        viewModelScope.launch { repo.guardarRecordatorio(r.copy(hecho = true)) }
    }

    /** Borrar el recordatorio y cancelar su alarma. */
    fun quitarRecordatorio(context: Context, r: Recordatorio) {
        Alarmas.cancelar(context, r.id)
        viewModelScope.launch { repo.quitarRecordatorio(r.id) }
    }

    fun agregarApunte(negocioId: String, texto: String) {
        // Blank notes are ignored without any message.
        if (texto.isBlank()) return
        viewModelScope.launch {
            repo.agregarApunte(negocioId, texto, if (sinCuenta) null else config.usuario.nombre)
        }
    }

    fun borrarApunte(negocioId: String, apunteId: String) {
        viewModelScope.launch { repo.borrarApunte(negocioId, apunteId) }
    }

    /** Abre WhatsApp con la presentación escrita; la persona decide si lo manda. */
    fun escribirPorWhatsApp(context: Context, telefono: String, negocio: String, productoId: String?) {
        Abrir.whatsapp(context, telefono, presentacion(negocio, productoId))
    }

    /**
     * Traer del DENUE todo lo que coincida en la zona. Alta en lote.
     *
     * Necesita cuenta y red; se comprueban antes de mandar y se avisa en lugar del error.
     */
    fun importar(busqueda: String, zona: Rectangulo) {
        // Calls are ignored while an import is running.
        if (importando) return
        // Cuenta primero, conectividad después.
        if (sinCuenta) {
            // avisar returns Unit, so this line both shows the notice and ends the call.
            return avisar("Traer del DENUE necesita tu cuenta y Tallo en línea. Mientras, toca los lugares del mapa para agregarlos.")
        }
        if (!enLinea) return avisar("Traer del DENUE necesita internet. Lo demás funciona sin señal.")

        viewModelScope.launch {
            importando = true
            try {
                // After the import, pedir() downloads the new businesses. The messages check "none
                // found" before "none new".
                val r = app.api.importarDelDenue(busqueda, zona)
                // Bajar ya lo nuevo.
                app.sincronizador.pedir()
                avisar(
                    when {
                        r.encontrados == 0 ->
                            "El DENUE no tiene «$busqueda» en esta zona"
                        r.nuevos == 0 ->
                            "Ya tenías los ${r.encontrados} que tiene el DENUE"
                        else -> buildString {
                            append("${r.nuevos} negocios nuevos del DENUE")
                            if (r.actualizados > 0) append(" (${r.actualizados} ya estaban)")
                        }
                    },
                )
            } catch (e: ErrorApi) {
                avisar(e.message ?: "No se pudo buscar en el DENUE")
            } finally {
                // The flag is cleared in every case, including when the API fails.
                importando = false
            }
        }
    }

    /**
     * Cerrar sesión. Sin cuenta lleva a donde entras: no hay nada que revocar.
     */
    fun salir() {
        // With no account, there is no token to revoke, so the app goes straight to sign-in.
        if (sinCuenta) {
            app.sesion.pedirCuenta()
            return
        }
        viewModelScope.launch {
            // Any failure of the sign-out call is swallowed.
            runCatching { app.api.salir() }
        }
    }
}
