package mx.melrilor.campo.datos

import java.text.Normalizer
import java.util.Locale

/** Minúsculas sin acentos, para match contra los patrones de giro/actividad/nombre. */
fun sinAcentos(texto: String): String =
    Normalizer.normalize(texto, Normalizer.Form.NFD)
        .replace("\\p{Mn}+".toRegex(), "")
        .lowercase(Locale.ROOT)

/** Tipo del negocio: giro → actividad → nombre. Nunca falla (cae a OTRO). */
val Negocio.tipo: TipoNegocio
    get() = TipoNegocio.en(giro) ?: TipoNegocio.en(actividad) ?: TipoNegocio.en(nombre) ?: TipoNegocio.OTRO

/** El producto a ofrecer: el primero de la lista del negocio, o el del tipo. */
val Negocio.producto: String?
    get() = productos.firstOrNull() ?: tipo.productoId
