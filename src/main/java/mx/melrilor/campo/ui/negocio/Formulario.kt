package mx.melrilor.campo.ui.negocio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import mx.melrilor.campo.datos.Negocio
import mx.melrilor.campo.datos.Territorio

/**
 * El estado completo del formulario de negocio y su conversión entre los campos editables y el modelo
 * persistido.
 *
 * Los campos en blanco se guardan como null (no como cadena vacía), de modo que borrar un dato quite el
 * dato.
 */
class Formulario {
    var nombre by mutableStateOf("")
    var giro by mutableStateOf("")
    var encargado by mutableStateOf("")
    var telefono by mutableStateOf("")
    var whatsapp by mutableStateOf("")
    var correo by mutableStateOf("")
    var sitioWeb by mutableStateOf("")
    var facebook by mutableStateOf("")
    var instagram by mutableStateOf("")
    var direccion by mutableStateOf("")
    var colonia by mutableStateOf("")
    var horarios by mutableStateOf("")
    var notas by mutableStateOf("")
    /**
     * New forms start in "por_visitar". llenar replaces it with the saved estado.
     */
    var estado by mutableStateOf("por_visitar")
    var productos by mutableStateOf<List<String>>(emptyList())
    var lat by mutableStateOf<Double?>(null)
    var lng by mutableStateOf<Double?>(null)
    var precision by mutableStateOf<Double?>(null)

    /** Carga un negocio guardado para editarlo. */
    fun llenar(n: Negocio) {
        nombre = n.nombre
        // Stored nulls load as "", and aplicar turns blank fields back into null, so loading and
        // saving unchanged keeps them null.
        giro = n.giro.orEmpty()
        encargado = n.encargado.orEmpty()
        telefono = n.telefono.orEmpty()
        whatsapp = n.whatsapp.orEmpty()
        correo = n.correo.orEmpty()
        sitioWeb = n.web.orEmpty()
        facebook = n.facebook.orEmpty()
        instagram = n.instagram.orEmpty()
        direccion = n.direccion.orEmpty()
        colonia = n.colonia.orEmpty()
        horarios = n.horarios.orEmpty()
        notas = n.notas.orEmpty()
        estado = n.estado
        // The saved list is assigned as is, so huella compares it by list equality.
        productos = n.productos
        lat = n.lat
        lng = n.lng
        precision = n.precision
    }

    /**
     * Huella del contenido editable. Incluye la ubicación (mover el punto cambia la huella) aunque el
     * texto sea el mismo.
     */
    fun huella(): List<Any?> =
        listOf(
            nombre.trim(), giro.trim(), encargado.trim(), telefono.trim(), whatsapp.trim(),
            correo.trim(), sitioWeb.trim(), facebook.trim(), instagram.trim(), direccion.trim(),
            colonia.trim(), horarios.trim(), notas.trim(), estado, productos, lat, lng, precision,
        )

    /**
     * Aplica el formulario sobre un negocio existente ([base] no nulo → EDITAR conservando sus demás
     * campos) o sobre un esqueleto nuevo con [lugarId] (→ REGISTRAR). [territorio] llena la zona
     * (territorio, ciudad, estado) cuando el negocio no la tiene.
     */
    fun aplicar(
        base: Negocio?,
        id: String,
        lugarId: String?,
        territorio: Territorio? = null,
    ): Negocio {
        // With no base, a new record is built: a lugarId marks it as "osm", otherwise "campo". lat
        // and lng must already be set here, or !! throws.
        val barra =
            base ?: Negocio(
                id = id,
                origen = if (lugarId != null) "osm" else "campo",
                origenId = lugarId,
                nombre = nombre,
                lat = lat!!,
                lng = lng!!,
                ciudad = territorio?.municipio,
                estadoMx = territorio?.estadoMx,
                territorioId = territorio?.id,
            )
        // lat!! and lng!! below throw in both the edit and the create path if either is still
        // null. nombre is only trimmed, so a blank name stays "" instead of null. The zone fields
        // keep the base's values and take territorio's only where the base has null.
        return barra.copy(
            nombre = nombre.trim(),
            giro = giro.trim().ifEmpty { null },
            encargado = encargado.trim().ifEmpty { null },
            telefono = telefono.trim().ifEmpty { null },
            whatsapp = whatsapp.trim().ifEmpty { null },
            correo = correo.trim().ifEmpty { null },
            web = sitioWeb.trim().ifEmpty { null },
            facebook = facebook.trim().ifEmpty { null },
            instagram = instagram.trim().ifEmpty { null },
            direccion = direccion.trim().ifEmpty { null },
            colonia = colonia.trim().ifEmpty { null },
            horarios = horarios.trim().ifEmpty { null },
            notas = notas.trim().ifEmpty { null },
            estado = estado,
            productos = productos,
            lat = lat!!,
            lng = lng!!,
            precision = precision,
            territorioId = barra.territorioId ?: territorio?.id,
            ciudad = barra.ciudad ?: territorio?.municipio,
            estadoMx = barra.estadoMx ?: territorio?.estadoMx,
        )
    }
}
