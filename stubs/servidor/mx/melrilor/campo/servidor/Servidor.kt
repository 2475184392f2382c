// Stand-in for the team's server ({apiUrl}/v1/campo): in memory, on 127.0.0.1, written from datos/Api.kt's calls.
package mx.melrilor.campo.servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import mx.melrilor.campo.datos.Apunte
import mx.melrilor.campo.datos.Discurso
import mx.melrilor.campo.datos.Foto
import mx.melrilor.campo.datos.Instantanea
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Objecion
import mx.melrilor.campo.datos.Recordatorio
import mx.melrilor.campo.datos.Ruta
import mx.melrilor.campo.datos.Visita

/** Un error con su código HTTP; viaja como {"error": mensaje}. */
class Falla(val codigo: Int, mensaje: String) : Exception(mensaje)

/** Una parte de un multipart/form-data. */
private class Parte(val nombre: String?, val archivo: String?, val tipo: String?, val datos: ByteArray)

/**
 * Servidor de campo en memoria. Usuarios, productos, territorios y la lista tipo DENUE salen de
 * los archivos JSON de [carpeta]; lo demás vive mientras corre.
 */
class Servidor(private val carpeta: File = File("stubs/servidor/datos")) {

    /**
     * ignoreUnknownKeys lets requests and data files carry fields the data classes lack;
     * explicitNulls = false leaves null properties out of encoded JSON, and encodeDefaults = true
     * writes properties that still hold their default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    /**
     * Names resolve inside carpeta; the reads below run while the object is built, so a missing
     * file or malformed JSON makes the constructor throw.
     */
    private fun leer(nombre: String): JsonElement = json.parseToJsonElement(File(carpeta, nombre).readText())

    /**
     * The casts throw ClassCastException unless each file's top level is a JSON array.
     */
    private val usuarios = leer("usuarios.json") as JsonArray
    private val productos = leer("productos.json") as JsonArray
    private val territorios = leer("territorios.json") as JsonArray
    /**
     * These decoded entries are the pool that importar searches and that config draws its sorted
     * list of giros from.
     */
    private val denue: List<Negocio> =
        json.decodeFromJsonElement(ListSerializer(Negocio.serializer()), leer("denue.json"))

    /** token → usuario (sin contraseña). */
    private val sesiones = HashMap<String, JsonObject>()
    /**
     * Insertion-ordered maps, so instantanea lists records in creation order; storing again under
     * an existing id keeps the record's original place.
     */
    private val negocios = LinkedHashMap<String, Negocio>()
    private val rutas = LinkedHashMap<String, Ruta>()
    private val visitas = LinkedHashMap<String, Visita>()
    private val recordatorios = LinkedHashMap<String, Recordatorio>()
    /** id de foto → (tipo MIME, bytes). */
    private val archivos = HashMap<String, Pair<String, ByteArray>>()

    private var http: HttpServer? = null
    /**
     * Throws NullPointerException before arrancar or after parar; after starting on port 0 it
     * gives the port actually bound.
     */
    val puerto: Int get() = http!!.address.port

    /** Arranca en 127.0.0.1; con 0 toma un puerto libre. */
    fun arrancar(puerto: Int = 8787): Servidor {
        // A backlog of 0 means the system default; the single context "/" sends every path to
        // atender, which checks the prefix itself.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", puerto), 0)
        s.createContext("/") { atender(it) }
        s.start()
        http = s
        return this
    }

    fun parar() {
        http?.stop(0)
        http = null
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    private fun atender(ex: HttpExchange) {
        try {
            // All map reads and writes happen inside this lock, so requests are handled one at a
            // time, while sending the bytes happens outside it.
            val (codigo, tipo, cuerpo) = synchronized(this) { responder(ex) }
            enviar(ex, codigo, tipo, cuerpo)
        } catch (f: Falla) {
            // Falla must be caught before Exception or its status code would turn into 500; a JSON
            // decoding error is an IllegalArgumentException in kotlinx.serialization and becomes
            // 400.
            enviar(ex, f.codigo, JSON_TIPO, cuerpoError(f.message))
        } catch (e: IllegalArgumentException) {
            enviar(ex, 400, JSON_TIPO, cuerpoError("Cuerpo inválido: ${e.message}"))
        } catch (e: Exception) {
            enviar(ex, 500, JSON_TIPO, cuerpoError("Error del servidor: ${e.message}"))
        } finally {
            // Closing here ends the exchange even when enviar itself throws.
            ex.close()
        }
    }

    /**
     * A null message becomes "Error", so the reply is always an object with an "error" string.
     */
    private fun cuerpoError(mensaje: String?): ByteArray =
        buildJsonObject { put("error", mensaje ?: "Error") }.toString().toByteArray()

    private fun enviar(ex: HttpExchange, codigo: Int, tipo: String, cuerpo: ByteArray) {
        ex.responseHeaders["Content-Type"] = tipo
        // -1 tells HttpServer there is no body; an empty byte array, such as a stored empty photo,
        // therefore sends only headers.
        ex.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
        if (cuerpo.isNotEmpty()) ex.responseBody.use { it.write(cuerpo) }
    }

    private fun responder(ex: HttpExchange): Triple<Int, String, ByteArray> {
        val camino = ex.requestURI.path
        // The prefix check needs the slash, so "/v1/campox" gets 404 rather than being cut down to
        // "x".
        if (camino != RAIZ && !camino.startsWith("$RAIZ/")) throw Falla(404, "No existe $camino")
        // Empty segments are dropped, so "/v1/campo/negocios/n1/" and "/v1/campo//negocios/n1"
        // both give [negocios, n1].
        val r = camino.removePrefix(RAIZ).split('/').filter { it.isNotEmpty() }
        val metodo = ex.requestMethod.uppercase()
        // Method and segment count must match exactly and "*" matches any one segment; DELETE
        // /v1/campo/negocios/n1 matches es("DELETE", "negocios", "*") with r[1] = "n1".
        fun es(m: String, vararg p: String) =
            metodo == m && r.size == p.size && p.indices.all { p[it] == "*" || p[it] == r[it] }

        // The body stream can be read only once, so it is read before routing and shared by
        // objeto() and partes().
        val cuerpo = ex.requestBody.readBytes()
        // Parsed only when a route asks for it; invalid JSON, or JSON that is not an object, gives
        // 400.
        fun objeto(): JsonObject = runCatching { json.parseToJsonElement(cuerpo.decodeToString()).jsonObject }
            .getOrElse { throw Falla(400, "El cuerpo no es un objeto JSON") }

        // Sign-in is the one route handled before the token check.
        if (es("POST", "sesion")) return ok(entrar(objeto()))
        // The "Bearer " prefix is optional here; a missing header gives a null token, which finds
        // no session and gives 401.
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val usuario = sesiones[token] ?: throw Falla(401, "Sesión vencida o no iniciada")
        // The signed-in user's "nombre" is stamped as "por" on visits and notes.
        val por = usuario.texto("nombre")

        // Branches that return give their own body; all others fall through to the empty object
        // "{}".
        when {
            es("DELETE", "sesion") -> sesiones.remove(token)
            es("GET", "config") -> return ok(config(consulta(ex)["territorio"], usuario))
            es("GET", "sincronizar") -> return ok(instantanea())
            es("POST", "denue") -> return ok(importar(objeto()))
            es("POST", "ia", "discurso") -> return ok(discurso(objeto()))
            es("POST", "ia", "ficha") -> return ok(ficha(objeto()))
            es("POST", "negocios") -> guardarNegocio(objeto())
            es("POST", "negocios", "*", "hub") -> alHub(r[1], objeto())
            es("DELETE", "negocios", "*") -> borrarNegocio(r[1])
            es("POST", "negocios", "*", "fotos") -> subirFoto(r[1], partes(cuerpo, ex.requestHeaders.getFirst("Content-Type")))
            es("GET", "fotos", "*") -> {
                // Photos are the one reply that is not JSON: they go back with the MIME type
                // stored at upload.
                val (mime, bytes) = archivos[r[1]] ?: throw Falla(404, "No existe la foto ${r[1]}")
                return Triple(200, mime, bytes)
            }
            es("DELETE", "fotos", "*") -> borrarFoto(r[1])
            es("POST", "negocios", "*", "apuntes") -> guardarApunte(r[1], objeto(), por)
            es("DELETE", "apuntes", "*") -> borrarApunte(r[1])
            es("POST", "negocios", "*", "visitas") -> guardarVisita(r[1], objeto(), por)
            es("POST", "rutas") -> crearRuta(objeto())
            es("PATCH", "rutas", "*") -> cambiarRuta(r[1], objeto())
            es("DELETE", "rutas", "*") -> borrarRuta(r[1])
            es("POST", "recordatorios") -> guardarRecordatorio(objeto())
            // Removing an unknown id is not an error; it still answers "{}".
            es("DELETE", "recordatorios", "*") -> recordatorios.remove(r[1])
            else -> throw Falla(404, "No existe $metodo $camino")
        }
        return ok("{}")
    }

    private fun ok(texto: String) = Triple(200, JSON_TIPO, texto.toByteArray())

    /**
     * A missing query gives an empty map, pairs without '=' are dropped, a repeated key keeps its
     * last value, and the value is split at the first '=' only, so "t=a=b" gives t → "a=b".
     */
    private fun consulta(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    // ── Sesión y lectura ──────────────────────────────────────────────────────

    private fun entrar(c: JsonObject): String {
        // The email is trimmed and compared ignoring case; the password is compared exactly,
        // untrimmed.
        val correo = c.texto("correo")?.trim().orEmpty()
        val password = c.texto("password").orEmpty()
        if (correo.isEmpty() || password.isEmpty()) throw Falla(400, "Escribe tu correo y tu contraseña")
        val u = usuarios.map { it.jsonObject }.firstOrNull {
            it.texto("correo").equals(correo, ignoreCase = true) && it.texto("password") == password
        } ?: throw Falla(401, "Correo o contraseña incorrectos")
        // The stored and returned user is a copy without "password", so neither the session nor
        // any later reply carries it.
        val usuario = JsonObject(u - "password")
        val token = UUID.randomUUID().toString()
        sesiones[token] = usuario
        return buildJsonObject {
            put("token", token)
            // The expiry is only reported: sessions are found by token alone and last until DELETE
            // sesion or until the server stops.
            put("expira", Instant.now().plus(30, ChronoUnit.DAYS).toString())
            put("usuario", usuario)
        }.toString()
    }

    private fun config(territorio: String?, usuario: JsonObject): String {
        val lista = territorios.map { it.jsonObject }
        // With no territory asked for, the first with "esPrincipal" true is chosen, else the first
        // in the file; an empty territorios.json makes first() throw and the request gets 500.
        val t = if (territorio.isNullOrBlank()) {
            lista.firstOrNull { it["esPrincipal"]?.let { p -> (p as JsonPrimitive).booleanOrNull } == true } ?: lista.first()
        } else {
            lista.firstOrNull { it.texto("id") == territorio } ?: throw Falla(404, "No existe el territorio «$territorio»")
        }
        return buildJsonObject {
            put("usuario", usuario)
            put("productos", productos)
            put("centro", buildJsonObject {
                // A territory without lat or lng sends that key as JSON null, while zoom falls
                // back to 13.
                put("lat", t.numero("lat"))
                put("lng", t.numero("lng"))
                put("zoom", t.numero("zoom") ?: 13.0)
            })
            put("denue", true)
            putJsonArray("busquedas") {
                // Only products whose "busquedas" is an array appear, each as its id with those
                // texts.
                productos.map { it.jsonObject }.filter { it["busquedas"] is JsonArray }.forEach { p ->
                    add(buildJsonObject { put("productoId", p.texto("id")); put("textos", p["busquedas"]!!) })
                }
            }
            putJsonArray("giros") { denue.mapNotNull { it.giro }.distinct().sorted().forEach { add(JsonPrimitive(it)) } }
            put("territorioActual", t.texto("id"))
            put("lada", t.texto("lada"))
            put("territorios", territorios)
        }.toString()
    }

    /**
     * The whole in-memory state in one object, stamped with the current time.
     */
    private fun instantanea(): String = json.encodeToString(
        Instantanea.serializer(),
        Instantanea(
            hora = Instant.now().toString(),
            negocios = negocios.values.toList(),
            rutas = rutas.values.toList(),
            visitas = visitas.values.toList(),
            recordatorios = recordatorios.values.toList(),
        ),
    )

    // ── DENUE ─────────────────────────────────────────────────────────────────

    private fun importar(p: JsonObject): String {
        val busqueda = p.texto("busqueda").orEmpty()
        // All four bounds are required; a missing one gives 400 through pide.
        val zona = p["rectangulo"] as? JsonObject ?: throw Falla(400, "Falta el rectángulo de la búsqueda")
        val sur = zona.pide("sur"); val oeste = zona.pide("oeste"); val norte = zona.pide("norte"); val este = zona.pide("este")
        // Words are compared accent-free and lower-case, and one-letter words are dropped; an
        // empty search leaves no words, so all() is true and every entry inside the rectangle is
        // imported.
        val palabras = normal(busqueda).split(Regex("\\s+")).filter { it.length > 1 }
        val hallados = denue.filter { d ->
            val texto = normal(listOfNotNull(d.nombre, d.giro, d.actividad).joinToString(" "))
            // Bounds are inclusive; a rectangle with oeste greater than este matches nothing.
            d.lat in sur..norte && d.lng in oeste..este &&
                palabras.all { w -> listOf(w, w.removeSuffix("es"), w.removeSuffix("s")).any { it.length > 1 && it in texto } }
        }
        var nuevos = 0
        var actualizados = 0
        hallados.forEach { d ->
            val ya = negocios.values.firstOrNull { it.id == d.id || (it.origen == "denue" && it.origenId == d.origenId) }
            if (ya == null) {
                negocios[d.id] = d.copy(origen = "denue", actualizado = Instant.now().toString())
                nuevos++
            } else {
                // An existing record keeps every value it already has; only its empty fields are
                // filled from DENUE, and name, position and state are never touched.
                negocios[ya.id] = ya.copy(
                    giro = ya.giro ?: d.giro, actividad = ya.actividad ?: d.actividad, personal = ya.personal ?: d.personal,
                    telefono = ya.telefono ?: d.telefono, direccion = ya.direccion ?: d.direccion, colonia = ya.colonia ?: d.colonia,
                    codigoPostal = ya.codigoPostal ?: d.codigoPostal, razonSocial = ya.razonSocial ?: d.razonSocial,
                    actualizado = Instant.now().toString(),
                )
                actualizados++
            }
        }
        // encontrados always equals nuevos plus actualizados.
        return buildJsonObject {
            put("encontrados", hallados.size)
            put("nuevos", nuevos)
            put("actualizados", actualizados)
        }.toString()
    }

    // ── IA: respuestas armadas con lo que trae el pedido ───────────────────────

    private fun producto(id: String?): JsonObject? = productos.map { it.jsonObject }.firstOrNull { it.texto("id") == id }

    /**
     * The first present of giro, actividad and tipo.
     */
    private fun JsonObject.rubro(): String? = texto("giro") ?: texto("actividad") ?: texto("tipo")

    private fun discurso(p: JsonObject): String {
        val n = p["negocio"] as? JsonObject ?: throw Falla(400, "Falta el negocio")
        val nombre = n.texto("nombre") ?: throw Falla(400, "Falta el nombre del negocio")
        // Answers are optional; without them each part falls back to its generic wording.
        val r = p["respuestas"] as? JsonObject ?: JsonObject(emptyMap())
        val prod = producto(p.texto("productoId"))
        // Without a matching product the texts say "nuestro sistema" and producto is reported as
        // "ninguno".
        val cual = prod?.texto("nombre") ?: "nuestro sistema"
        val enlace = prod?.texto("url")
        val hoyUsan = r.texto("hoyUsan")
        val d = Discurso(
            producto = prod?.texto("id") ?: "ninguno",
            apertura = buildString {
                append("Buen día")
                // With atiende "el encargado" the opening reads "Buen día, ¿hablo con el
                // encargado? Vengo a …"; without it, "Buen día. Vengo a …".
                append(r.texto("atiende")?.let { ", ¿hablo con $it?" } ?: ".")
                append(" Vengo a $nombre")
                n.rubro()?.let { append(", que se dedica a ${it.lowercase()}") }
                append(". ¿Me regala un minuto?")
            },
            puntos = listOfNotNull(prod?.texto("titular")) + prod?.lista("puntos").orEmpty().take(3) +
                r.lista("interes").orEmpty().map { "Le interesa $it: $cual lo resuelve en $nombre." } +
                listOfNotNull(n.texto("personal")?.let { "Pensado para un equipo de $it." }, r.texto("nota"), n.texto("notas")),
            preguntas = listOf(
                hoyUsan?.let { "Hoy usan $it: ¿qué es lo que más les falta?" } ?: "¿Cómo llevan hoy el control en $nombre?",
                r.texto("tamano")?.let { "Siendo un negocio $it, ¿quién lleva la administración?" } ?: "¿Cuántas personas trabajan aquí?",
            ),
            objeciones = listOfNotNull(
                hoyUsan?.let { Objecion("Ya usamos $it", "Perfecto: $cual trabaja junto a $it y le ahorra la captura doble.") },
                Objecion("No tengo tiempo", "Son 30 minutos para ver cómo opera hoy $nombre; yo me adapto a su horario."),
            ),
            cierre = "¿Le parece si agendamos 30 minutos esta semana para ver $cual en $nombre?",
            whatsapp = "Hola, gracias por recibirme en $nombre. Le comparto la información de $cual" +
                (enlace?.let { ": $it" } ?: "."),
            enlace = enlace,
        )
        return json.encodeToString(Discurso.serializer(), d)
    }

    private fun ficha(p: JsonObject): String {
        val n = p["negocio"] as? JsonObject ?: throw Falla(400, "Falta el negocio")
        val nombre = n.texto("nombre") ?: throw Falla(400, "Falta el nombre del negocio")
        val prod = producto(p.texto("productoId"))
        val apuntes = (p["apuntes"] as? JsonArray).orEmpty().map { it.jsonObject }
        val vistas = (p["visitas"] as? JsonArray).orEmpty().map { it.jsonObject }
        val foto = p.texto("foto")
        val rubro = n.rubro()
        // A known product with at least two notes plus visits gives "alto", e.g. one note and one
        // visit; a product or a known line of business alone gives "medio"; neither gives "bajo".
        val encaje = when {
            prod != null && (apuntes.size + vistas.size) >= 2 -> "alto"
            prod != null || rubro != null -> "medio"
            else -> "bajo"
        }
        return buildJsonObject {
            put("producto", prod?.texto("id") ?: "ninguno")
            put("encaje", encaje)
            put("resumen", "$nombre${rubro?.let { ", $it" }.orEmpty()}: ${apuntes.size} apuntes y ${vistas.size} visitas.")
            put("tamano", n.texto("personal") ?: "sin dato")
            // Bytes are estimated as three quarters of the text's length, as for base64, and
            // rounded up to whole KB: 4000 characters give 3000 bytes, and (3000 + 1023) / 1024 =
            // 3 KB.
            lista("loQueSeVe", listOfNotNull(
                foto?.let { "Hay foto del negocio (${(it.length * 3 / 4 + 1023) / 1024} KB)" },
                n.texto("giro")?.let { "Giro: $it" }, n.texto("actividad")?.let { "Actividad: $it" },
            ))
            lista("porQue", listOfNotNull(prod?.let { "${rubro ?: nombre} encaja con ${it.texto("nombre")}" }) +
                prod?.lista("puntos").orEmpty().take(2))
            lista("comoOfrecerlo", listOfNotNull(prod?.texto("titular"), prod?.texto("descripcion")))
            lista("argumentos", apuntes.mapNotNull { it.texto("texto") }.take(3))
            lista("cuidado", vistas.mapNotNull { v -> v.texto("resultado")?.let { "${v.texto("estado") ?: "Visita"}: $it" } })
            // Uses the first visit in the order the request sent them.
            put("siguientePaso", vistas.firstOrNull()?.let { "Volver a $nombre tras la visita del ${it.texto("fecha") ?: "último día"}" }
                ?: "Primera visita a $nombre")
            // Each question appears only while its data is missing.
            lista("faltaSaber", listOfNotNull(
                "Cuántas personas trabajan".takeIf { n.texto("personal") == null },
                "A qué se dedica".takeIf { rubro == null },
                "Qué usan hoy".takeIf { apuntes.isEmpty() },
            ))
            prod?.texto("url")?.let { put("enlace", it) }
        }.toString()
    }

    /**
     * Builder counterpart of the JsonObject lista below: writes each string as one array element.
     */
    private fun kotlinx.serialization.json.JsonObjectBuilder.lista(clave: String, textos: List<String>) =
        putJsonArray(clave) { textos.forEach { add(JsonPrimitive(it)) } }

    // ── Escrituras ────────────────────────────────────────────────────────────

    private fun negocio(id: String): Negocio = negocios[id] ?: throw Falla(404, "No existe el negocio $id")

    private fun guardarNegocio(e: JsonObject) {
        // Blank id or name counts as missing; lat and lng are required numbers.
        val id = e.texto("id")?.takeIf { it.isNotBlank() } ?: throw Falla(400, "Falta «id»")
        val nombre = e.texto("nombre")?.takeIf { it.isNotBlank() } ?: throw Falla(400, "El negocio necesita nombre")
        val lat = e.pide("lat")
        val lng = e.pide("lng")
        // Blank values count as absent; with several keys the first present wins, as web taken
        // from "web" or else "sitioWeb".
        fun opc(vararg c: String) = e.texto(*c)?.takeIf { it.isNotBlank() }
        // The first save builds the record from scratch. Later saves keep origen, origenId,
        // estado, productos, ciudad and territorioId when omitted, and keep photos and notes, but
        // other optional fields are replaced, so an omitted telefono or notas becomes null.
        val antes = negocios[id] ?: Negocio(id = id, nombre = nombre, lat = lat, lng = lng)
        negocios[id] = antes.copy(
            origen = opc("origen") ?: antes.origen, origenId = opc("origenId") ?: antes.origenId,
            nombre = nombre, giro = opc("giro"), encargado = opc("encargado"), telefono = opc("telefono"),
            direccion = opc("direccion"), lat = lat, lng = lng, precision = e.numero("precision"),
            estado = opc("estado") ?: antes.estado, productos = e.lista("productos") ?: antes.productos,
            notas = opc("notas"), whatsapp = opc("whatsapp"), correo = opc("correo"), web = opc("web", "sitioWeb"),
            facebook = opc("facebook"), instagram = opc("instagram"), colonia = opc("colonia"),
            ciudad = opc("ciudad") ?: antes.ciudad, territorioId = opc("territorioId") ?: antes.territorioId,
            horarios = opc("horarios"), actualizado = Instant.now().toString(),
        )
    }

    private fun borrarNegocio(id: String) {
        // Deleting a record also drops its stored photo bytes, visits (route stops among them) and
        // reminders; an unknown id does nothing.
        negocios.remove(id)?.fotos?.forEach { archivos.remove(it.id) }
        visitas.values.removeIf { it.negocioId == id }
        recordatorios.values.removeIf { it.negocioId == id }
    }

    /** Lo mismo que hace la app tras una visita: un estado elegido gana; el Hub vuelve "interesado". */
    private fun Negocio.trasVisita(estadoVisita: String, productoId: String?, negocioEstado: String?, alHub: Boolean) = copy(
        estado = negocioEstado ?: when {
            // An explicit negocioEstado wins; otherwise the Hub turns por_visitar or visitado into
            // interesado, and a "hecha" visit turns por_visitar into visitado; any other state,
            // such as interesado, stays.
            alHub && (estado == "por_visitar" || estado == "visitado") -> "interesado"
            estadoVisita == "hecha" && estado == "por_visitar" -> "visitado"
            else -> estado
        },
        productos = if (productoId == null || productoId in productos) productos else productos + productoId,
    )

    private fun guardarVisita(negocioId: String, e: JsonObject, por: String?) {
        // The business must exist, or the request gets 404.
        val n = negocio(negocioId)
        val id = e.texto("id") ?: throw Falla(400, "Falta «id»")
        val estado = e.texto("estado") ?: throw Falla(400, "Falta «estado»")
        val productoId = e.texto("productoId")?.takeIf { it.isNotBlank() }
        // An existing visit, such as one created as a route stop, keeps its rutaId and orden; the
        // other fields come from the request, so omitted ones become null.
        visitas[id] = (visitas[id] ?: Visita(id = id, negocioId = negocioId)).copy(
            negocioId = negocioId, estado = estado, resultado = e.texto("resultado")?.takeIf { it.isNotBlank() },
            productoId = productoId, hechaEn = e.texto("hechaEn"), lat = e.numero("lat"), lng = e.numero("lng"),
            precision = e.numero("precision") ?: e.numero("prec"), por = por,
        )
        // The product is added to the business once, and its state moves through trasVisita.
        negocios[negocioId] = n.trasVisita(estado, productoId, e.texto("negocioEstado")?.takeIf { it.isNotBlank() }, false)
    }

    private fun alHub(negocioId: String, e: JsonObject) {
        val n = negocio(negocioId)
        val productoId = e.texto("productoId")?.takeIf { it.isNotBlank() } ?: throw Falla(400, "Falta «productoId»")
        // "pendiente" never matches "hecha", so only the Hub rule can change the state here.
        negocios[negocioId] = n.trasVisita("pendiente", productoId, null, true).copy(enHub = true)
    }

    private fun subirFoto(negocioId: String, partes: List<Parte>) {
        val n = negocio(negocioId)
        // Fields are found by part name; without an "archivo" part the upload is refused.
        val archivo = partes.firstOrNull { it.nombre == "archivo" } ?: throw Falla(400, "Falta la parte «archivo»")
        // The id comes from a part named "id" or with an empty name, else from the file name up to
        // its last dot: "f1.jpg" gives "f1", "f1.tar.gz" gives "f1.tar".
        val id = partes.firstOrNull { it.nombre == "" || it.nombre == "id" }?.datos?.decodeToString()?.takeIf { it.isNotBlank() }
            ?: archivo.archivo?.substringBeforeLast('.')?.takeIf { it.isNotBlank() }
            ?: throw Falla(400, "Falta el id de la foto")
        val tipo = partes.firstOrNull { it.nombre == "tipo" }?.datos?.decodeToString() ?: "otra"
        val fecha = partes.firstOrNull { it.nombre == "tomadaEn" }?.datos?.decodeToString()
        // The MIME type is the part's own Content-Type, and is what GET fotos sends back.
        archivos[id] = (archivo.tipo ?: "application/octet-stream") to archivo.datos
        // The new photo goes first and any earlier one with the same id is dropped, so uploading
        // again replaces rather than duplicates.
        negocios[negocioId] = n.copy(fotos = listOf(Foto(id = id, tipo = tipo, fecha = fecha)) + n.fotos.filter { it.id != id })
    }

    private fun borrarFoto(id: String) {
        archivos.remove(id)
        // The photo is removed from every record that lists it, not from a single business.
        negocios.replaceAll { _, n -> if (n.fotos.any { it.id == id }) n.copy(fotos = n.fotos.filter { it.id != id }) else n }
    }

    private fun guardarApunte(negocioId: String, e: JsonObject, por: String?) {
        val n = negocio(negocioId)
        val id = e.texto("id") ?: throw Falla(400, "Falta «id»")
        // A blank text is refused; the date comes from "hechoEn".
        val texto = e.texto("texto")?.takeIf { it.isNotBlank() } ?: throw Falla(400, "El apunte está vacío")
        val apunte = Apunte(id = id, texto = texto, fecha = e.texto("hechoEn"), por = por)
        // Newest first; a note saved again under the same id replaces the old one.
        negocios[negocioId] = n.copy(apuntes = listOf(apunte) + n.apuntes.filter { it.id != id })
    }

    private fun borrarApunte(id: String) {
        negocios.replaceAll { _, n -> if (n.apuntes.any { it.id == id }) n.copy(apuntes = n.apuntes.filter { it.id != id }) else n }
    }

    /**
     * A missing or non-array value gives no stops; a stop without id or negocioId fails the whole
     * list with 400.
     */
    private fun paradas(e: JsonElement?): List<Pair<String, String>> =
        (e as? JsonArray).orEmpty().map { it.jsonObject }.map {
            (it.texto("id") ?: throw Falla(400, "Parada sin id")) to (it.texto("negocioId") ?: throw Falla(400, "Parada sin negocio"))
        }

    private fun crearRuta(e: JsonObject) {
        val id = e.texto("id") ?: throw Falla(400, "Falta «id»")
        // The route is stored before its stops are read, so a bad stop gives 400 with the route
        // already kept but none of its stops.
        rutas[id] = Ruta(id, e.texto("nombre") ?: throw Falla(400, "Falta «nombre»"), e.texto("fecha") ?: throw Falla(400, "Falta «fecha»"))
        // Stops are numbered from 1 by position; an existing visit keeps its data and only takes
        // the route and number, and the stop's negocioId is used only for new visits.
        paradas(e["paradas"]).forEachIndexed { i, (v, negocioId) ->
            visitas[v] = visitas[v]?.copy(rutaId = id, orden = i + 1) ?: Visita(id = v, negocioId = negocioId, rutaId = id, orden = i + 1)
        }
    }

    private fun cambiarRuta(id: String, e: JsonObject) {
        val ruta = rutas[id] ?: throw Falla(404, "No existe la ruta $id")
        rutas[id] = ruta.copy(nombre = e.texto("nombre") ?: ruta.nombre, fecha = e.texto("fecha") ?: ruta.fecha)
        // New stops continue after the highest number on this route: with stops 1 and 2, two added
        // stops get 3 and 4.
        var ultimo = visitas.values.filter { it.rutaId == id }.maxOfOrNull { it.orden ?: 0 } ?: 0
        paradas(e["agregar"]).forEach { (v, negocioId) ->
            visitas[v] = Visita(id = v, negocioId = negocioId, rutaId = id, orden = ++ultimo)
        }
        // Steps run in order: add, then remove only this route's visits, then renumber from 1
        // following "orden" (or "paradas"); ids not on this route are skipped, and unlisted stops
        // keep their old numbers.
        e.lista("quitar")?.forEach { v -> if (visitas[v]?.rutaId == id) visitas.remove(v) }
        (e.lista("orden") ?: e.lista("paradas"))?.forEachIndexed { i, v ->
            visitas[v]?.takeIf { it.rutaId == id }?.let { visitas[v] = it.copy(orden = i + 1) }
        }
    }

    private fun borrarRuta(id: String) {
        rutas.remove(id)
        // A route's visits go with it, results included.
        visitas.values.removeIf { it.rutaId == id }
    }

    private fun guardarRecordatorio(e: JsonObject) {
        val id = e.texto("id") ?: throw Falla(400, "Falta «id»")
        val negocioId = e.texto("negocioId") ?: throw Falla(400, "Falta «negocioId»")
        // Checks only that the business exists, or answers 404.
        negocio(negocioId)
        // "cuando" must be an integer, given as a number or numeric string; 1.5 or a missing value
        // gives 400. "completada" is read before "hecho", and subido is always true.
        recordatorios[id] = Recordatorio(
            id = id,
            negocioId = negocioId,
            texto = e.texto("titulo", "texto") ?: throw Falla(400, "Falta «titulo»"),
            cuando = (e["cuando"] as? JsonPrimitive)?.longOrNull ?: throw Falla(400, "Falta «cuando»"),
            hecho = (e["completada"] ?: e["hecho"])?.let { (it as JsonPrimitive).booleanOrNull } ?: false,
            subido = true,
        )
    }

    // ── Multipart ─────────────────────────────────────────────────────────────

    private fun partes(cuerpo: ByteArray, contentType: String?): List<Parte> {
        // The boundary is read after "boundary=" up to any ';', with quotes and spaces trimmed;
        // without one the request gets 400.
        val frontera = contentType?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"', ' ')
            ?.takeIf { it.isNotEmpty() } ?: throw Falla(400, "Se esperaba multipart/form-data")
        val separador = "--$frontera".toByteArray()
        // Each part's data ends at CRLF plus the next boundary, so the line break before a
        // boundary is not kept in the data.
        val fin = "\r\n--$frontera".toByteArray()
        val resultado = mutableListOf<Parte>()
        var i = indice(cuerpo, separador, 0)
        while (i >= 0) {
            val inicio = i + separador.size
            // "--" straight after a boundary closes the body.
            if (inicio + 1 < cuerpo.size && cuerpo[inicio] == '-'.code.toByte() && cuerpo[inicio + 1] == '-'.code.toByte()) break
            val finCabeceras = indice(cuerpo, "\r\n\r\n".toByteArray(), inicio)
            if (finCabeceras < 0) break
            // A part with no following boundary is dropped and parsing stops.
            val siguiente = indice(cuerpo, fin, finCabeceras + 4)
            if (siguiente < 0) break
            val cabeceras = String(cuerpo, inicio, finCabeceras - inicio, Charsets.UTF_8).lines()
            val disposicion = cabeceras.firstOrNull { it.startsWith("content-disposition", ignoreCase = true) }.orEmpty()
            // The \b keeps name= from matching inside filename=, since "e" and "n" are both word
            // characters.
            resultado += Parte(
                Regex("""\bname="([^"]*)"""").find(disposicion)?.groupValues?.get(1),
                Regex("""filename="([^"]*)"""").find(disposicion)?.groupValues?.get(1),
                cabeceras.firstOrNull { it.startsWith("content-type", ignoreCase = true) }?.substringAfter(':')?.trim(),
                cuerpo.copyOfRange(finCabeceras + 4, siguiente),
            )
            // Skips the CRLF so i points at the next "--boundary". For
            // "--B\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\nf1\r\n--B--" one part
            // named "id" with data "f1" is read, then "--" ends the loop.
            i = siguiente + 2
        }
        return resultado
    }

    private fun indice(en: ByteArray, buscado: ByteArray, desde: Int): Int {
        // A plain byte-by-byte search; when buscado is longer than what remains the range is empty
        // and the result is -1.
        for (i in desde..en.size - buscado.size) {
            if (buscado.indices.all { en[i + it] == buscado[it] }) return i
        }
        return -1
    }

    companion object {
        private const val RAIZ = "/v1/campo"
        private const val JSON_TIPO = "application/json; charset=utf-8"

        /**
         * NFD splits accents from their letters and \p{Mn} removes them, so "Café" becomes "cafe".
         */
        private fun normal(t: String) =
            Normalizer.normalize(t, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase()

        /**
         * The first key holding a non-null primitive; numbers and booleans come back as their
         * text, while arrays and objects are skipped.
         */
        private fun JsonObject.texto(vararg claves: String): String? =
            claves.firstNotNullOfOrNull { c -> (this[c] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content }

        /**
         * Null when missing, not a primitive, or not numeric; the string "19.4" also parses.
         */
        private fun JsonObject.numero(clave: String): Double? = (this[clave] as? JsonPrimitive)?.doubleOrNull

        /**
         * A required number: absence gives 400 naming the key.
         */
        private fun JsonObject.pide(clave: String): Double = numero(clave) ?: throw Falla(400, "Falta «$clave»")

        /**
         * Null when the key is missing or not an array; null and non-primitive elements are
         * dropped.
         */
        private fun JsonObject.lista(clave: String): List<String>? =
            (this[clave] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p !is JsonNull }?.content }
    }
}

/** Corre el servidor solo: `main [puerto] [carpeta de datos]`, en 127.0.0.1 (8787 por defecto). */
fun main(args: Array<String>) {
    // A missing or non-numeric port argument falls back to 8787; 0 takes a free port, which is
    // printed below.
    val puerto = args.getOrNull(0)?.toIntOrNull() ?: 8787
    // A relative data folder is resolved against the working directory.
    val s = Servidor(File(args.getOrNull(1) ?: "stubs/servidor/datos")).arrancar(puerto)
    println("Servidor de campo en http://127.0.0.1:${s.puerto} (datos: ${args.getOrNull(1) ?: "stubs/servidor/datos"})")
}
