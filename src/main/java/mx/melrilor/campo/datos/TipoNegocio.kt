/*
 * Classifies free text about a business into a category by running one regex per entry over the
 * lowercased, accent-free text. Entries are checked in declaration order and the first match wins,
 * so order decides overlaps. OTRO is never matched and serves as the fallback. Each entry also
 * carries the product id it maps to, or null.
 */
package mx.melrilor.campo.datos

/**
 * La "clase" de negocio, inferida localmente desde el giro comercial, la
 * actividad económica y el nombre.
 *
 * productoId = el producto al que mapea ese tipo. null cuando no hay producto
 * asignado.
 */
enum class TipoNegocio(
    val id: String,
    val nombre: String,
    val productoId: String?,
    patron: String,
) {
    /**
     * Patterns are written without accents or capitals because they run against text already
     * passed through sinAcentos. They use containsMatchIn, so a bare fragment like "peluquer"
     * matches inside any longer word, while \b limits short terms to whole words.
     */
    ESTETICA("estetica",     "Estética",                null,        "estetica|belleza|peluquer|barber|salon de unas|manicur|\\bspa\\b"),
    DENTAL("dental",         "Dental",                  "clinova",   "dental|dentist|odontolog|ortodon|endodon"),
    LABORATORIO("laboratorio","Laboratorio",            "clinova",   "laboratorio|analisis clinicos|rayos x|radiolog|ultrasonido"),
    VETERINARIA("veterinaria","Veterinaria",            "clinova",   "veterinari|mascotas"),
    FARMACIA("farmacia",     "Farmacia",                null,        "farmacia|botica"),
    CLINICA("clinica",       "Clínica u hospital",      "clinova",   "clinica|hospital|sanatorio|centro medico"),
    CONSULTORIO("consultorio","Consultorio",            "clinova",   "consultorio|medicina|medico|doctor|\\bdra?\\b|pediatr|ginecolog|psicolog|nutriolog|nutricion|fisioterap|rehabilitacion|quiropract|optometr"),
    GIMNASIO("gimnasio",     "Gimnasio",                "gymcore",   "gimnasio|\\bgym\\b|acondicionamiento fisico|crossfit|\\bbox(eo)?\\b|yoga|pilates|zumba|spinning|artes marciales|karate|taekwondo|club deportivo|centro deportivo"),
    /**
     * "Clínica Dental Sonrisa" becomes "clinica dental sonrisa". DENTAL is declared before
     * CLINICA, so it yields DENTAL even though CLINICA would also match.
     */
    ARQUITECTO("arquitecto", "Arquitecto o diseño",     "interceramic","arquitect|interiorismo|diseno de interiores|decoracion de interiores|urbanismo"),
    CONSTRUCTORA("constructora","Constructora o ingeniería","interceramic","constructora|edificacion|urbanizadora|ingenieria|ingeniero civil|\\bdro\\b|obra civil|acabados|colocacion de pisos|hidrosanitari|plomeria|remodelacion"),
    INMOBILIARIA("inmobiliaria","Inmobiliaria o desarrolladora","interceramic","inmobiliaria|bienes raices|desarrolladora|fraccionamiento"),
    /**
     * "ferreteri" and "tlapaleri" also appear in TIENDA, but MATERIALES comes first, so such text
     * always resolves here.
     */
    MATERIALES("materiales", "Materiales, pisos y baños","interceramic","recubrimientos|azulejos|pisos|cemento|tabique|ferreteri|tlapaleri|materiales para construccion"),
    TAXIS("taxis",           "Taxis",                   "taxihub",   "taxi|transporte de pasajeros"),
    RESTAURANTE("restaurante","Restaurante o café",     "admin_sys", "restaurant|comida|cocina|antojitos|taco|taqueria|pizz|hamburgues|mariscos|cafeteria|\\bcafe\\b|loncher|fonda|preparacion de alimentos|polleria|torta"),
    ABARROTES("abarrotes",   "Abarrotes",               null,        "abarrotes|miscelanea|ultramarinos|minisuper|super\\b|tienda de conveniencia|oxxo|tortiller|panaderi|panificacion|carniceri|fruteri"),
    HOTEL("hotel",           "Hotel",                   "web",       "hotel|motel|hostal|hostel|posada|cabana|hospedaje|campamento"),
    TALLER("taller",         "Taller",                  "web",       "taller|mecanic|refaccion|llanter|vulcaniz|hojalateri|autolavado|reparacion"),
    ESCUELA("escuela",       "Escuela",                 "web",       "escuela|colegio|preescolar|kinder|primaria|secundaria|bachiller|preparatoria|universidad|academia"),
    TIENDA("tienda",         "Tienda",                  "admin_sys", "tienda|comercio al por menor|boutique|ropa|zapateri|papeleri|ferreteri|tlapaleri|muebleri|celulares|regalos|novedades"),
    /**
     * An empty pattern matches every string, which is why en excludes OTRO explicitly instead of
     * relying on order.
     */
    OTRO("otro",             "Otro",                    null,        "");

    /**
     * Each pattern is compiled once, when the enum initializes. patron is only a constructor
     * parameter and is not kept as a property.
     */
    private val regex = Regex(patron)

    companion object {
        /** Texto libre (giro, actividad o nombre) → tipo, o null si no se reconoce. */
        fun en(texto: String?): TipoNegocio? {
            // Returning null for null or blank text lets a caller try its next source of text
            // before falling back to OTRO.
            if (texto.isNullOrBlank()) return null
            val t = sinAcentos(texto)
            return entries.firstOrNull { it != OTRO && it.regex.containsMatchIn(t) }
        }
    }
}
