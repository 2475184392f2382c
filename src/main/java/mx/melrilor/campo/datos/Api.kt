/*
 * Wraps an OkHttp client around a JSON API whose root is the session's base URL plus "/v1/campo".
 * It exposes suspend functions for login, reading config and snapshots, and writing or deleting
 * records. Every request except the binary download goes through pedir, which runs on the IO
 * dispatcher, turns network failures and non-2xx responses into ErrorApi, and closes the session
 * on a 401 from any route other than "/sesion". The interceptor reads the token and host on each
 * request, so changing apiUrl in the session redirects both URLs and the token check without
 * rebuilding the client.
 */
package mx.melrilor.campo.datos

import android.net.Uri
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Cliente de la API de campo. La dirección base y el token salen de la sesión;
 * si la sesión no tiene dirección, se usa la de por defecto.
 */
class Api(private val urlPorDefecto: String, val sesion: Sesion) {

    private val jsonTipo = "application/json".toMediaType()

    /**
     * Unknown response keys are ignored, null properties are left out of request bodies, and
     * absent nullable fields decode as null, while properties with defaults are still written out.
     */
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /** El token solo viaja a peticiones dirigidas al host configurado. */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val original = chain.request()
            // Token and host are read per request rather than captured at build time, so a new
            // login or a changed API URL applies to the very next call.
            val token = sesion.token.value
            val hostConfigurado = hostActual()
            // If the base URL doesn't parse, hostConfigurado is null and the request goes out
            // without a token, as does any request to a host other than the configured one.
            if (token == null || hostConfigurado == null || original.url.host != hostConfigurado) {
                chain.proceed(original)
            } else {
                chain.proceed(
                    original.newBuilder()
                        .header("Authorization", "Bearer $token")
                        .build(),
                )
            }
        }
        .build()

    /** Dirección base vigente: la guardada en la sesión o la de por defecto. */
    private fun baseActual(): String =
        sesion.apiUrl.value.trim().trimEnd('/').ifBlank { urlPorDefecto.trimEnd('/') }

    /**
     * baseActual strips trailing slashes, so joining with "/v1/campo" yields a single slash; a
     * blank apiUrl falls back to the default URL.
     */
    internal fun raizActual(): String = "${baseActual()}/v1/campo"

    /**
     * runCatching turns an unparseable base into null, which the interceptor reads as "attach no
     * token".
     */
    private fun hostActual(): String? = runCatching {
        baseActual().toHttpUrl().host
    }.getOrNull()

    /** URL directa de una foto. */
    fun urlFoto(id: String): String = "${raizActual()}/fotos/$id"

    /**
     * Hace la llamada. Si el servidor devuelve "sin sesión" y el error NO es del
     * login (la contraseña mal), la sesión ya no sirve y se cierra.
     */
    private suspend fun pedir(metodo: String, ruta: String, cuerpo: RequestBody? = null): String =
        withContext(Dispatchers.IO) {
            // An unparseable URL becomes ErrorApi with code 0, the same code used for failures
            // that have no HTTP status.
            val url = runCatching { "${raizActual()}$ruta".toHttpUrl() }
                .getOrElse { throw ErrorApi("La dirección del servidor no es válida", 0) }
            val pedido = Request.Builder()
                .url(url)
                .method(metodo, cuerpo)
                .build()
            // IOException from execute, such as a timeout or refused connection, is reported as
            // ErrorApi with code 0.
            val respuesta = try {
                http.newCall(pedido).execute()
            } catch (e: IOException) {
                throw ErrorApi("Sin conexión con Nexium", 0)
            }
            // use closes the response on every path, including the throws below; the body is read
            // before the status check so an error message can be taken from it.
            respuesta.use {
                val texto = try {
                    it.body.string()
                } catch (e: IOException) {
                    throw ErrorApi("Se cortó la conexión con Nexium", 0)
                }
                // A 401 on "/sesion" means bad credentials during login, so the stored session is
                // kept; any other 401 closes the session before the error is thrown.
                if (it.code == 401 && ruta != "/sesion") sesion.cerrar()
                if (!it.isSuccessful) {
                    // If the body isn't an ErrorRespuesta or its error is null, the message falls
                    // back to the status, e.g. a 500 gives "La API respondió 500".
                    val error = runCatching { json.decodeFromString<ErrorRespuesta>(texto).error }
                        .getOrNull()
                    throw ErrorApi(error ?: "La API respondió ${it.code}", it.code)
                }
                texto
            }
        }

    /**
     * reified T lets encodeToString pick the serializer of the concrete type at each call site.
     */
    private inline fun <reified T> cuerpo(valor: T): RequestBody =
        json.encodeToString(valor).toRequestBody(jsonTipo)

    // ── Sesión ────────────────────────────────────────────────────────────────

    suspend fun entrar(correo: String, password: String): SesionNueva {
        // The session is stored only after the response decodes; a failure in pedir or in decoding
        // throws before guardar runs.
        val respuesta = json.decodeFromString<SesionNueva>(
            pedir("POST", "/sesion", cuerpo(Credenciales(correo, password))),
        )
        sesion.guardar(respuesta)
        return respuesta
    }

    /**
     * finally closes the local session even when the DELETE fails or there is no connection, while
     * the exception still reaches the caller.
     */
    suspend fun salir() {
        try {
            pedir("DELETE", "/sesion")
        } finally {
            sesion.cerrar()
        }
    }

    // ── Lectura ───────────────────────────────────────────────────────────────

    /** Configuración de la app, opcionalmente para un territorio. */
    suspend fun config(territorio: String? = null): Config {
        // A null or blank territory sends no query; otherwise Uri.encode escapes it, e.g. "San
        // Luis" becomes "?territorio=San%20Luis".
        val query = territorio?.takeIf { it.isNotBlank() }
            ?.let { "?territorio=${Uri.encode(it)}" }
            .orEmpty()
        return json.decodeFromString(pedir("GET", "/config$query"))
    }

    /** Trae la instantánea para sincronizar. */
    suspend fun sincronizar(): Instantanea =
        json.decodeFromString(pedir("GET", "/sincronizar"))

    /** Importa negocios del DENUE. */
    suspend fun importarDelDenue(busqueda: String, zona: Rectangulo): Importacion =
        json.decodeFromString(pedir("POST", "/denue", cuerpo(ImportarDenue(busqueda, zona))))

    // ── IA ────────────────────────────────────────────────────────────────────

    suspend fun discurso(pedido: PedidoDiscurso): Discurso =
        json.decodeFromString(pedir("POST", "/ia/discurso", cuerpo(pedido)))

    // ── Escrituras ────────────────────────────────────────────────────────────

    suspend fun guardarNegocio(entrada: NegocioEntrada) {
        // Write calls discard the response text; a thrown ErrorApi is the only failure signal.
        pedir("POST", "/negocios", cuerpo(entrada))
    }

    suspend fun borrarNegocio(id: String) {
        pedir("DELETE", "/negocios/$id")
    }

    /** Sube un archivo con sus metadatos: foto (jpg), audio o video. */
    suspend fun subirFoto(
        negocioId: String,
        fotoId: String,
        tipo: String,
        tomadaEn: String,
        bytes: ByteArray,
    ) {
        // Audio and video use the bare id as file name; any other tipo is sent as JPEG, e.g. tipo
        // "foto" and id "f1" give "f1.jpg" with image/jpeg.
        val (nombre, mime) = when (tipo) {
            "audio" -> fotoId to "audio/mp4"
            "video" -> fotoId to "video/mp4"
            else -> "$fotoId.jpg" to "image/jpeg"
        }
        val formulario = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("id", fotoId)
            .addFormDataPart("tipo", tipo)
            .addFormDataPart("tomadaEn", tomadaEn)
            .addFormDataPart(
                "archivo",
                nombre,
                bytes.toRequestBody(mime.toMediaType()),
            )
            .build()
        pedir("POST", "/negocios/$negocioId/fotos", formulario)
    }

    suspend fun borrarFoto(id: String) {
        pedir("DELETE", "/fotos/$id")
    }

    /**
     * Baja el binario de un archivo ya sincronizado. No pasa por [pedir]
     * porque la respuesta no es texto.
     */
    suspend fun bajarArchivo(id: String): ByteArray = withContext(Dispatchers.IO) {
        // This path skips pedir, so it repeats the URL check, never closes the session on 401 and
        // reads no error body.
        val url = runCatching { "${raizActual()}/fotos/$id".toHttpUrl() }
            .getOrElse { throw ErrorApi("La dirección del servidor no es válida", 0) }
        val pedido = Request.Builder().url(url).get().build()
        // The try covers both execute and the body read, so a connection dropped mid-download also
        // maps to code 0.
        try {
            http.newCall(pedido).execute().use {
                if (!it.isSuccessful) {
                    throw ErrorApi("No se pudo bajar el archivo (${it.code})", it.code)
                }
                // The whole file is loaded into memory as one array.
                it.body.bytes()
            }
        } catch (e: IOException) {
            throw ErrorApi("Sin conexión con Nexium", 0)
        }
    }

    suspend fun guardarApunte(negocioId: String, entrada: ApunteEntrada) {
        pedir("POST", "/negocios/$negocioId/apuntes", cuerpo(entrada))
    }

    suspend fun borrarApunte(id: String) {
        pedir("DELETE", "/apuntes/$id")
    }

    /** Pide la ficha técnica. */
    suspend fun ficha(pedido: PedidoFicha): FichaTecnica =
        json.decodeFromString(pedir("POST", "/ia/ficha", cuerpo(pedido)))

    suspend fun guardarVisita(negocioId: String, entrada: VisitaEntrada) {
        pedir("POST", "/negocios/$negocioId/visitas", cuerpo(entrada))
    }

    /**
     * With explicitNulls off, a null resultado is omitted from the JSON instead of being sent as
     * null.
     */
    suspend fun mandarAlHub(negocioId: String, productoId: String, resultado: String?) {
        pedir("POST", "/negocios/$negocioId/hub", cuerpo(AlHub(productoId, resultado)))
    }

    suspend fun crearRuta(ruta: Ruta, paradas: List<ParadaNueva>) {
        // Only the route's id, nombre and fecha are sent, together with the stops.
        pedir("POST", "/rutas", cuerpo(NuevaRuta(ruta.id, ruta.nombre, ruta.fecha, paradas)))
    }

    /**
     * PATCH sends only the fields carried in cambios.
     */
    suspend fun cambiarRuta(id: String, cambios: CambiosRuta) {
        pedir("PATCH", "/rutas/$id", cuerpo(cambios))
    }

    suspend fun borrarRuta(id: String) {
        pedir("DELETE", "/rutas/$id")
    }

    suspend fun guardarRecordatorio(recordatorio: Recordatorio) {
        // The reminder is converted with aEntrada before encoding, so the request body has that
        // entry's shape.
        pedir("POST", "/recordatorios", cuerpo(recordatorio.aEntrada()))
    }

    suspend fun borrarRecordatorio(id: String) {
        pedir("DELETE", "/recordatorios/$id")
    }
}
